/*
 * Reads a wg-quick file: the [Interface] section and its [Peer] sections, key = value lines,
 * comments after '#'. Keys are matched without case; unknown keys are passed over.
 */
package org.zalvotix.vpn.core

/**
 * A parsed WireGuard config. [fullTunnel] when a peer takes the default route (0.0.0.0/0 or ::/0).
 */
class WgConfFile(
    val privateKey: String?,
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int?,
    val peers: List<NetPeerSpec>,
) {
    val fullTunnel: Boolean get() = peers.any { p -> p.allowedIps.any { it == "0.0.0.0/0" || it == "::/0" } }

    companion object {
        /**
         * The config in [text], or null when it has no [Interface] section, a line that is neither
         * a section nor key = value, a value that is not a number where one is due, or a peer
         * without a public key.
         */
        fun parse(text: String): WgConfFile? {
            var section: String? = null
            var sawInterface = false
            var key: String? = null
            val addresses = mutableListOf<String>()
            val dns = mutableListOf<String>()
            var mtu: Int? = null
            val peers = mutableListOf<MutableMap<String, String>>()
            for (raw in text.lines()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length - 1).trim().lowercase()
                    if (section == "interface") sawInterface = true
                    if (section == "peer") peers += mutableMapOf()
                    continue
                }
                if ('=' !in line || section == null) return null
                val k = line.substringBefore('=').trim().lowercase()
                val v = line.substringAfter('=').trim()
                fun list() = v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                when (section) {
                    "interface" -> when (k) {
                        "privatekey" -> key = v
                        "address" -> addresses += list()
                        "dns" -> dns += list()
                        "mtu" -> mtu = v.toIntOrNull() ?: return null
                    }
                    "peer" -> peers.last().merge(k, v) { a, b -> if (k == "allowedips") "$a,$b" else b }
                }
            }
            if (!sawInterface) return null
            return WgConfFile(
                key?.takeIf { it.isNotEmpty() },
                addresses,
                dns,
                mtu,
                peers.map { p ->
                    NetPeerSpec(
                        publicKey = p["publickey"] ?: return null,
                        presharedKey = p["presharedkey"],
                        endpoint = p["endpoint"],
                        allowedIps = p["allowedips"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty(),
                        keepalive = p["persistentkeepalive"]?.let { it.toIntOrNull() ?: if (it.equals("off", true)) 0 else return null } ?: 0,
                    )
                },
            )
        }
    }
}
