/*
 * Tests NetRules, the pure functions that decide whether a tunnel may run on a given link. A
 * NetRule holds a list of enabled link types and a list of Wi-Fi names where it must stay off. The
 * type list is checked first, and names only matter for Wi-Fi links. Names are matched ignoring
 * case and outer spaces, and they are stored trimmed and only once. The tests also pick the
 * current link from the seen links and compare two link environments.
 */
package org.zalvotix.vpn.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class NetRulesTest {
    /**
     * Unnamed Ethernet link that several checks reuse.
     */
    private val eth = LinkEnv(LinkType.ETHERNET)

    @Test
    fun turnOnWhenImOn() {
        // The default built with the flag true leaves Ethernet out, so the first check fails until
        // toggle adds it.
        var rule = NetRules.default(mullvad = true)
        assertFalse(NetRules.allows(rule, eth))
        rule = NetRules.toggle(rule, LinkType.ETHERNET)
        assertTrue(NetRules.allows(rule, eth))
        // The blocked name "Home" matches the Wi-Fi name "home " because both sides are trimmed
        // and compared without case, while "cafe" still passes.
        rule = NetRules.never(rule, "Home")
        assertFalse(NetRules.allows(rule, LinkEnv(LinkType.WIFI, "home ")))
        assertTrue(NetRules.allows(rule, LinkEnv(LinkType.WIFI, "cafe")))
        // The blocked name is removed by the same trimmed, case-insensitive match, so " HOME"
        // unblocks "Home".
        rule = NetRules.allow(rule, " HOME")
        assertTrue(NetRules.allows(rule, LinkEnv(LinkType.WIFI, "home ")))
        // Two entries are flagged true here, and the Wi-Fi one, listed last, is the one returned
        // as current.
        val seen = listOf(LinkSeen(LinkType.ETHERNET, false), LinkSeen(LinkType.MOBILE, true), LinkSeen(LinkType.WIFI, true, "x"))
        assertSame(seen[2], NetRules.current(seen))
    }

    @Test
    fun typeListDecidesBeforeNames() {
        val open = NetRules.default(mullvad = false)
        LinkType.values().forEach { assertTrue(NetRules.allows(open, LinkEnv(it))) }
        // With an empty type list, a link of unknown (null) type is still allowed even though its
        // name is blocked, while a Wi-Fi link is refused.
        val none = NetRule(on = emptyList(), wifiNever = listOf("home"))
        assertTrue(NetRules.allows(none, LinkEnv(null, "home")))
        assertFalse(NetRules.allows(none, LinkEnv(LinkType.WIFI)))
        // A blocked name affects only Wi-Fi: an unnamed Wi-Fi link and a mobile link called "home"
        // both pass.
        val named = NetRules.never(open, "home")
        assertTrue(NetRules.allows(named, LinkEnv(LinkType.WIFI)))
        assertTrue(NetRules.allows(named, LinkEnv(LinkType.MOBILE, "home")))
        // Toggle flips a type: on the open default it removes Wi-Fi, so Wi-Fi is refused.
        assertFalse(NetRules.allows(NetRules.toggle(open, LinkType.WIFI), LinkEnv(LinkType.WIFI)))
    }

    @Test
    fun namesAreKeptTrimmedAndOnce() {
        // " Home " is stored as "Home", and "HOME" is then treated as a duplicate and not added
        // again.
        val r = NetRules.never(NetRules.never(NetRule(), " Home "), "HOME")
        assertEquals(listOf("Home"), r.wifiNever)
        // Allowing a name that is not on the list leaves the list unchanged.
        assertEquals(listOf("Home"), NetRules.allow(r, "office").wifiNever)
    }

    @Test
    fun currentAndSameLink() {
        // With no seen links there is no current link.
        assertNull(NetRules.current(emptyList()))
        val seen = listOf(LinkSeen(LinkType.MOBILE, false), LinkSeen(LinkType.WIFI, false))
        assertSame(seen[1], NetRules.current(seen))
        // Two links count as the same only when both type and name match.
        assertTrue(NetRules.sameLink(LinkEnv(LinkType.WIFI, "a"), LinkEnv(LinkType.WIFI, "a")))
        assertFalse(NetRules.sameLink(LinkEnv(LinkType.WIFI, "a"), LinkEnv(LinkType.WIFI, "b")))
        assertFalse(NetRules.sameLink(LinkEnv(LinkType.WIFI), LinkEnv(LinkType.MOBILE)))
    }
}
