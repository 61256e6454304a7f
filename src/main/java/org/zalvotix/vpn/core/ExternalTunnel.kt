/*
 * Holds a WireGuard tunnel config requested by another app together with that app's identity and
 * approval time, in a serializable form. spec() turns it into a single-peer NetSpec under the
 * netId from the companion's hash of owner package and id, adding a DNS host route to AllowedIPs
 * when needed.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * A WireGuard tunnel that an *OTHER* app asked ZalvoTix to start.
 * Same cryptographic shape as a peer spec, but with provenance: which app owns it
 * and when it was approved. The running tunnel's `netId` "ext-<hash(pkg/id)>" ties
 * it back to its owner.
 *
 * @property id      The requester's own identifier from the spec, unique per
 *   `(ownerPackage, id)`.
 * @property ownerPackage The external app's package name (provenance).
 * @property ownerCert  Signing certificate of that app (provenance).
 * @property ownerLabel User-visible name of the external app.
 * @property name      Display name for this tunnel.
 */
@Serializable
class ExternalTunnel(
    val id: String,
    val ownerPackage: String,
    val ownerCert: String,
    val ownerLabel: String,
    val name: String,
    /** The icon's name, one of [TunnelChecks.ICONS]; any other was stored as "shield". */
    val icon: String,
    val address: String,
    val privateKey: String,
    val serverPublicKey: String,
    val presharedKey: String? = null,
    val endpoint: String,
    val allowedIps: List<String>,
    val keepalive: Int = 25,
    val mtu: Int? = null,
    val dnsServer: String? = null,
    val dnsDomains: List<String> = emptyList(),
    /** When the external app was approved; 0 when not yet approved. */
    val approvedAt: Long = 0L,
) {
    /** The netId this tunnel runs under: stable for a given (owner package, id). */
    val netId: String get() = netIdOf(ownerPackage, id)

    /** Build the core [NetSpec] for this tunnel. DNS is only set up when search
     *  domains are given; the DNS server is then folded into the peer's AllowedIPs
     *  (unless already covered) so its queries are routed into the tunnel. */
    fun spec(): NetSpec {
        // Kept as a local so the DNS host route can be appended without touching the allowedIps
        // field.
        var allowed = allowedIps
        val dns = dnsServer?.takeIf { dnsDomains.isNotEmpty() }?.let { raw ->
            val p = Prefix.parse(raw)
            if (p != null && !allowed.any { a -> Prefix.parse(a)?.contains(p) == true }) {
                // Host route width follows the address family: 128 for IPv6, else 32.
                allowed = allowed + "$raw/${if (p.v6) 128 else 32}"
            }
            // The raw server string is used here even when it did not parse.
            NetDnsSpec(listOf(raw), dnsDomains)
        }
        // The spec always has one address and one peer, and the kill switch off.
        return NetSpec(
            id = netId,
            privateKey = privateKey,
            addresses = listOf(address),
            peers = listOf(
                NetPeerSpec(
                    publicKey = serverPublicKey,
                    presharedKey = presharedKey,
                    endpoint = endpoint,
                    allowedIps = allowed,
                    keepalive = keepalive,
                ),
            ),
            mtu = mtu,
            dns = dns,
            killSwitch = false,
        )
    }

    /**
     * netIdOf needs no instance, so a tunnel's netId can be found from owner package and id alone.
     */
    companion object {
        /** "ext-" + a 12-hex-char FNV-based hash of pkg/id, used as the netId. */
        fun netIdOf(pkg: String, id: String): String =
            "ext-" + shortHash("$pkg/$id")

        // Two FNV-1a style 64-bit lanes over the UTF-8 bytes (the second also mixes
        // in the first) → 32 hex chars → take 12. Not cryptographic.
        private fun shortHash(s: String): String {
            var h1 = 0xcbf29ce484222325uL
            var h2 = 0x84222325cbf29ce4uL
            for (b in s.encodeToByteArray()) {
                // Masking keeps non-ASCII UTF-8 bytes in 0..255 instead of sign-extending them.
                val u = b.toULong() and 0xFFu
                // ULong multiplication wraps modulo 2^64.
                h1 = (h1 xor u) * 0x100000001b3uL
                h2 = (h2 xor u) * 0x100000001b3uL + h1
            }
            // Padding keeps each lane 16 hex chars, so leading zeros never shift the digits kept.
            val full = h1.toString(16).padStart(16, '0') + h2.toString(16).padStart(16, '0')
            // toString(16) gives lowercase, so every netId is "ext-" plus 12 lowercase hex chars.
            return full.take(12)
        }
    }
}
