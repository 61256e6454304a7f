/*
 * Holds the relays, tunnel gateways and port ranges, and derives the single port to connect on
 * from those ranges.
 */
package org.zalvotix.vpn.core

/** The relay list, with the tunnel gateways. */
class MvRelayList(
    val relays: List<MvRelay>,
    val gateway4: String,
    val gateway6: String?,
    val ports: List<IntRange>,
    /** Port ranges the relays serve Shadowsocks on. */
    val ssPorts: List<IntRange> = emptyList()
) {
    /** A port to connect on: the standard one if offered or no ranges are listed, else the start of the first range. */
    val port: Int
        get() {
            val want = 51820
            // Range ends are inclusive, so ranges [51000..51820] yield 51820, while [4000..4100]
            // yield 4000.
            return if (ports.isEmpty() || ports.any { want in it }) want else ports.first().first
        }
}
