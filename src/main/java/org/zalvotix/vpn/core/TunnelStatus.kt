/*
 * Turns a tunnel and its optional kernel stats into the state string and counters a client sees.
 * of checks permission, missing stats, a reported error and then handshake age, in that order, and
 * returns off, connecting or connected.
 */
package org.zalvotix.vpn.core

/** Answer to getStatus. Invalid or unprepared state returns a value, not an exception. */
class TunnelStatus(
    val id: String,
    val state: String,
    val lastHandshake: Long,
    val rx: Long,
    val tx: Long,
    val error: String?,
) {
    companion object {
        const val OFF = "off"
        const val CONNECTING = "connecting"
        const val CONNECTED = "connected"

        /** Pure, under JUnit: turns kernel stats into the state a client sees.
         *  [nowSec] is injected because a handshake older than 180 s no longer
         *  counts as connected. */
        fun of(t: ExternalTunnel, stat: NetStat?, nowSec: Long, vpnAllowed: Boolean): TunnelStatus {
            // Gated before any stats interpretation.
            if (!vpnAllowed) return TunnelStatus(t.id, OFF, 0, 0, 0, "vpn_not_allowed")
            // No stats yet gives off with zeroed counters and no error text.
            if (stat == null) return TunnelStatus(t.id, OFF, 0, 0, 0, null)
            // Error text that is empty or only whitespace counts as no error.
            if (!stat.error.isNullOrBlank()) {
                // An error means off, even if a handshake time is still present.
                return TunnelStatus(t.id, OFF, stat.handshake, stat.rx, stat.tx, stat.error)
            }
            val hs = stat.handshake
            // Handshake within 180 s means the link is live; zero or stale means
            // it is still connecting.
            val connected = hs > 0 && nowSec - hs < 180
            // For example, with nowSec 1000, hs 850 is 150 s old, so connected; hs 800 is 200 s
            // old, so connecting; hs 0 is connecting at any time.
            return TunnelStatus(t.id, if (connected) CONNECTED else CONNECTING, hs, stat.rx, stat.tx, null)
        }
    }
}
