/*
 * Derives routing from network specs by parsing CIDR strings with Prefix, and any string that
 * fails to parse is skipped.
 */
package org.zalvotix.vpn.core

/**
 * Route arithmetic for the VPN: which CIDRs the tunnel routes, and which network owns a destination.
 */
object VpnRoutes {
    /**
     * The CIDRs the VPN must route: every peer's AllowedIPs, plus the fixed local-DNS address
     * when any network has a DNS server. Sorted and without duplicates.
     */
    fun tun(nets: List<NetSpec>): List<String> {
        // A network counts as v6-capable when any of its addresses contains a colon.
        val hasV6 = nets.any { n -> n.addresses.any { ':' in it } }
        // The DNS route joins the peer list before parsing, so it is filtered, deduplicated and
        // sorted as a string with the rest.
        return (nets.flatMap { n -> n.peers.flatMap { p -> p.allowedIps } } +
            if (nets.any { it.dns != null }) listOf("192.0.0.53/32") else emptyList())
            .mapNotNull { Prefix.parse(it) }
            .filter { !it.v6 || hasV6 }      // drop v6 routes when no network has a v6 address
            .map { it.toString() }
            .distinct()
            .sorted()
    }

    /**
     * Which network [dst] is routed to — or null when none of them claims it or [dst] doesn't
     * parse. Winner: most specific prefix, tie → the smallest id.
     */
    fun owner(nets: List<NetSpec>, dst: String): String? {
        val target = Prefix.parse(dst) ?: return null
        return nets.sortedBy { it.id }
            .flatMap { n -> n.peers.flatMap { p -> p.allowedIps }
                .mapNotNull { Prefix.parse(it) }
                .filter { it.contains(target) }
                .map { it.bits to n.id } }
            .maxWithOrNull(compareBy<Pair<Int, String>> { it.first }.thenByDescending { it.second })
            ?.second
    }
}
