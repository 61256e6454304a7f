/*
 * Pure network policy: allows checks a link against the type whitelist and then the SSID
 * exclusions, toggle, never and allow return edited copies of a rule, and current picks the
 * preferred link among those seen.
 */
package org.zalvotix.vpn.core

/**
 * Network policy, pure. With type = null, allows does not block.
 */
object NetRules {
    /**
     * The "where" stays the same = same type and SSID.
     */
    fun sameLink(held: LinkEnv, now: LinkEnv): Boolean =
        held.type == now.type && held.ssid == now.ssid

    /**
     * When the flag is set, only WIFI and MOBILE are whitelisted; otherwise every LinkType is.
     */
    fun default(mullvad: Boolean): NetRule =
        if (mullvad) NetRule(on = listOf(LinkType.WIFI.name, LinkType.MOBILE.name)) else NetRule()

    /**
     * Trims both sides and ignores case, so " Home" matches "home".
     */
    private fun same(a: String, b: String) = a.trim().equals(b.trim(), true)

    fun allows(rule: NetRule, env: LinkEnv): Boolean {
        // An unknown link type is never blocked.
        val t = env.type ?: return true
        if (t.name !in rule.on) return false
        val ssid = env.ssid
        // SSID exclusions apply only to Wi-Fi with a known SSID.
        if (t == LinkType.WIFI && ssid != null && rule.wifiNever.any { same(it, ssid) }) {
            return false
        }
        return true
    }

    /** Validated links first, then the type with the lower ordinal. */
    fun current(seen: List<LinkSeen>): LinkSeen? =
        seen.sortedWith(
            compareByDescending<LinkSeen> { it.validated }.thenBy { it.type.ordinal }
        ).firstOrNull()

    fun toggle(rule: NetRule, t: LinkType): NetRule =
        rule.copy(on = if (t.name in rule.on) rule.on - t.name else rule.on + t.name)

    /**
     * Trimmed, case-insensitive duplicates are skipped.
     */
    fun never(rule: NetRule, ssid: String): NetRule =
        if (rule.wifiNever.any { same(it, ssid) }) rule
        else rule.copy(wifiNever = rule.wifiNever + ssid.trim())

    fun allow(rule: NetRule, ssid: String): NetRule =
        rule.copy(wifiNever = rule.wifiNever.filterNot { same(it, ssid) })
}
