/*
 * Builds the short texts for VPN home rows: where the device is, why a rule holds the link off,
 * cumulative traffic, and the row's status chips. Every function is pure and reads only from
 * LinkEnv, NetRule or VpnRowView. The chips function builds its chip text through waitingChip,
 * traffic and VpnUptime.
 */
package org.zalvotix.vpn.core

object VpnHomeRows {

    /** Where the device currently sits, named for the waiting chip. */
    fun waitingWhere(env: LinkEnv): String = when (env.type) {
        LinkType.ETHERNET -> "on Ethernet"
        // A missing or blank SSID falls back to the generic Wi-Fi label.
        LinkType.WIFI -> env.ssid?.takeIf { it.isNotBlank() }?.let { "on $it" } ?: "on Wi-Fi"
        LinkType.MOBILE -> "on mobile data"
        // When the link type is unknown, a neutral location is used.
        null -> "here"
    }

    /**
     * Returns its input unchanged, but chips still routes the waiting text through it.
     */
    fun waitingChip(where: String): String = where

    /**
     * Phrases the link types named in the rule, in fixed order. On a named Wi-Fi
     * network that the rule covers, the network's name is given instead.
     */
    fun heldBecause(rule: NetRule, env: LinkEnv): String {
        val ssid = env.ssid?.takeIf { it.isNotBlank() }
        // The rule names link types as strings, so the check for Wi-Fi matches the enum name
        // "WIFI".
        if (env.type == LinkType.WIFI && rule.on.contains("WIFI") && ssid != null) {
            return "Off on $ssid"
        }
        // The output follows the order of this list, not the order in rule.on. For example, MOBILE
        // plus ETHERNET gives "Ethernet and mobile data only", and all three give "Ethernet, Wi-Fi
        // and mobile data only".
        val where = listOf(
            LinkType.ETHERNET to "Ethernet",
            LinkType.WIFI to "Wi-Fi",
            LinkType.MOBILE to "mobile data",
        ).filter { rule.on.contains(it.first.name) }
            .map { it.second }
        return when (where.size) {
            0 -> "Off everywhere"
            1 -> "${where[0].replaceFirstChar { it.uppercase() }} only"
            else -> "${where.dropLast(1).joinToString(", ") + " and " + where.last()} only"
                .replaceFirstChar { it.uppercase() }
        }
    }

    /** Cumulative traffic, received then sent. */
    fun traffic(rx: Long, tx: Long): String =
        "\u2193 ${NetFormat.bytes(rx)}  \u2191 ${NetFormat.bytes(tx)}"

    /**
     * The status pills of a row. A waiting row that is not connected shows only
     * its waiting chip; a connected row adds its uptime, when known, and traffic.
     */
    fun chips(r: VpnRowView): List<RowChip> {
        // A waiting row that has already connected falls through to the normal chips.
        if (r.waiting != null && r.state != VpnState.CONNECTED) {
            return listOf(RowChip(ChipKind.WAITING, waitingChip(r.waiting)))
        }
        return buildList {
            add(RowChip(ChipKind.STATE, r.state.label))
            if (r.state == VpnState.CONNECTED) {
                // Zero uptime counts as unknown and adds no chip, but the traffic chip is always
                // added.
                if (r.upSecs > 0) add(RowChip(ChipKind.UP, VpnUptime.connectedFor(r.upSecs)))
                add(RowChip(ChipKind.TRAFFIC, traffic(r.rx, r.tx)))
            }
        }
    }
}
