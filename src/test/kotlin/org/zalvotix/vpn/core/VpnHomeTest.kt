/*
 * Covers the logic behind the VPN home screen. VpnHolding parses a user's own WireGuard config
 * text into a NetSpec and merges app, linked and own nets into the running set. VpnRoutes chooses
 * tunnel routes and which net owns an address. stateOf maps stats to a lamp state. VpnHomeRows,
 * VpnUptime, NetFormat, Carries, VpnBlock and AddNetwork turn this into chips, texts and menu
 * groups.
 */
package org.zalvotix.vpn.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.zalvotix.vpn.core.VpnState.*

class VpnHomeTest {
    private val key = "a".repeat(43) + "="

    // Config text with two addresses, a DNS line, an MTU with a trailing comment, and one full or
    // split peer chosen by allowed.
    private fun conf(allowed: String, dns: String = "DNS = 10.64.0.1, 9.9.9.9") =
        "[Interface]\nPrivateKey = $key\nAddress = 10.66.0.2/32, fd00::2/128\n$dns\nMTU = 1380 # small\n" +
            "[Peer]\nPublicKey = $key\nEndpoint = vpn.example.com:51820\nAllowedIPs = $allowed\nPersistentKeepalive = 25\n"

    private fun spec(id: String, vararg ips: String) =
        NetSpec(id, key, listOf("10.0.0.2/32"), listOf(NetPeerSpec(key, allowedIps = ips.toList())))

    @Test
    fun ownAndAppNetsRunAndConnectedRowShowsItsChips() {
        val own = VpnHolding.ownSpec(OwnNet(VpnHolding.newOwnId("Home", emptySet()), "Home", conf("0.0.0.0/0")))!!
        val app = listOf(spec("work", "100.88.0.0/24"), spec("lab", "100.99.0.0/24"))
        // Off ids drop "lab"; app nets come before own nets in the result.
        val run = VpnHolding.running(app, emptyList(), listOf(own), setOf("lab"))
        assertEquals(listOf("work", "own-home"), run.map { it.id })
        // With "lab" off, its address falls to the own full tunnel instead.
        assertEquals(listOf("work", "own-home"), listOf("100.88.0.7", "100.99.0.7").map { VpnRoutes.owner(run, it) })
        assertEquals(listOf("lab"), VpnHolding.offStubs(app, setOf("lab")).map { it.id })

        val now = 10_000L
        // Work: handshake 30 ago and up 600, which shows as "10 m"; rx 1536 shows as "1.5 KB" and
        // tx 2 MiB as "2.0 MB".
        val stats = listOf(NetStat("work", handshake = now - 30, since = now - 600, rx = 1536, tx = 2L shl 20),
            NetStat("own-home", connecting = true)).associateBy { it.id }
        assertEquals(listOf(CONNECTED, CONNECTING, OFF), listOf("work", "own-home", "lab").map { VpnHolding.stateOf(stats[it], now) })
        val w = stats.getValue("work")
        val row = VpnRowView("work", "Work", "", NetLogo.APP, on = true, state = VpnHolding.stateOf(w, now),
            upSecs = now - w.since, rx = w.rx, tx = w.tx)
        assertEquals(listOf(ChipKind.STATE to "Connected", ChipKind.UP to "10 m", ChipKind.TRAFFIC to "\u2193 1.5 KB  \u2191 2.0 MB"),
            VpnHomeRows.chips(row).map { it.kind to it.text })
    }

    @Test
    fun fullTunnelKeepsLocalRangesOutAndRoutesItsDns() {
        // By default a full tunnel keeps local ranges off the tunnel. Its IPv4 route becomes 41
        // prefixes that cover each listed public address exactly once, leave out the private and
        // link-local ones, and add a /32 for the DNS server inside 10/8.
        val s = VpnHolding.ownSpec(OwnNet("own-a", "A", conf("0.0.0.0/0, ::/0")))!!
        val ips = s.peers.single().allowedIps
        val v4 = ips.map { Prefix.parse(it)!! }.filter { !it.v6 }
        for (a in listOf("1.1.1.1", "11.0.0.1", "169.255.0.1", "172.32.0.1", "192.169.0.1", "223.255.255.255", "10.64.0.1"))
            assertEquals(1, v4.count { it.contains(Prefix.parse(a)!!) }, a)
        for (a in listOf("10.1.2.3", "172.31.0.1", "192.168.1.1", "169.254.9.9"))
            assertTrue(v4.none { it.contains(Prefix.parse(a)!!) }, a)
        assertEquals(41, v4.size)
        assertTrue("10.64.0.1/32" in ips)
        // The IPv6 default is split around fc00::/7 and fe80::/10, which stay local.
        assertEquals(listOf("::/1", "8000::/2", "c000::/3", "e000::/4", "f000::/5", "f800::/6", "fe00::/9", "fec0::/10", "ff00::/8"),
            ips.filter { ':' in it })
        assertEquals(NetDnsSpec(listOf("10.64.0.1"), pinVia = true), s.dns)
        assertEquals(listOf("10.66.0.2/32", "fd00::2/128"), s.addresses)
        assertEquals(1380, s.mtu)
        assertTrue(s.killSwitch)

        // local kept in: the literal default route, which already covers the DNS server
        val all = VpnHolding.ownSpec(OwnNet("own-a", "A", conf("0.0.0.0/0, ::/0")), localStays = false)!!
        assertEquals(listOf("0.0.0.0/0", "::/0"), all.peers.single().allowedIps)
        // a public DNS server stays covered by what is left
        val pub = VpnHolding.ownSpec(OwnNet("own-a", "A", conf("0.0.0.0/0", "DNS = 1.1.1.1")))!!
        assertEquals(40, pub.peers.single().allowedIps.size)
        // a DNS server that another peer routes gets no host route
        val two = VpnHolding.ownSpec(OwnNet("own-a", "A", conf("0.0.0.0/0") + "[Peer]\nPublicKey = $key\nAllowedIPs = 10.64.0.0/24\n"))!!
        assertEquals(listOf(40, 1), two.peers.map { it.allowedIps.size })
        // split tunnel: literal routes, no DNS, no kill switch
        val split = VpnHolding.ownSpec(OwnNet("own-a", "A", conf(" 10.0.0.0/24 , ,192.168.5.0/24")))!!
        assertEquals(listOf("10.0.0.0/24", "192.168.5.0/24"), split.peers.single().allowedIps)
        assertNull(split.dns)
        assertFalse(split.killSwitch)
        // A missing private key or a non-numeric MTU makes ownSpec return null.
        assertNull(VpnHolding.ownSpec(OwnNet("own-a", "A", conf("0.0.0.0/0").replace("PrivateKey = $key", "PrivateKey ="))))
        assertNull(VpnHolding.ownSpec(OwnNet("own-a", "A", conf("0.0.0.0/0").replace("MTU = 1380", "MTU = big"))))
    }

    @Test
    fun runningMergesWithOffIdsLinkedNetsAndClashes() {
        // Off ids remove a1 and l2. On a clashing id, the earlier source wins: own a2 loses to app
        // a2, and the app's own instance is kept.
        val app = listOf(spec("a1"), spec("a2"))
        val linked = listOf(LinkedNet("a1", "", spec("a1", "1.0.0.0/8")), LinkedNet("l2", "", spec("l2")), LinkedNet("l3", "", spec("l3")))
        val run = VpnHolding.running(app, linked, listOf(spec("a2", "9.0.0.0/8"), spec("own-o")), setOf("a1", "l2"))
        assertEquals(listOf("a2", "l3", "own-o"), run.map { it.id })
        assertSame(app[1], run[0])
    }

    @Test
    fun idsSlugsAndServerIds() {
        // A slug is lowercased, runs of other characters become single dashes with none at the
        // ends, all non-ASCII input becomes "x", and the length is capped at 34.
        assertEquals("my-net", VpnHolding.slug("  My  Net!! "))
        assertEquals("x", VpnHolding.slug("\u00dc\u00f1"))
        assertEquals(34, VpnHolding.slug("a".repeat(50)).length)
        assertEquals("own-my-net", VpnHolding.newOwnId("My Net!", emptySet()))
        assertEquals("own-my-net-3", VpnHolding.newOwnId("My Net!", setOf("own-my-net", "own-my-net-2")))
        // Suffixes run from 2 to 99; when all are taken, newOwnId throws.
        assertFailsWith<NoSuchElementException> { VpnHolding.newOwnId("a", (listOf("own-a") + (2..99).map { "own-a-$it" }).toSet()) }

        // Server ids are matched by name ignoring case and trimmed, and a blank one becomes null.
        // A net that already has its id comes back as the same instance.
        val done = LinkedNet("srv-lab", "Lab", spec("srv-lab").copy(serverId = "s2"))
        val out = VpnHolding.withServerIds(
            listOf(LinkedNet("srv-home", "Home", spec("srv-home")), done, LinkedNet("srv-x", "X", spec("srv-x"))),
            listOf(LinkServer("Home", serverId = " s1 "), LinkServer("lab", serverId = "s2"), LinkServer("x", serverId = " ")),
        )
        assertEquals(listOf("s1", "s2", null), out.map { it.spec.serverId })
        assertSame(done, out[1])
    }

    @Test
    fun lampsFollowTheirOrderAndWindows() {
        // At now 1000: the connecting flag beats an error, and a non-blank error beats a fresh
        // handshake. A handshake at age 179 is connected and at age 180 is not. With no recent
        // handshake, a start within 19 is connecting and 20 or more is not answering.
        fun s(st: NetStat) = VpnHolding.stateOf(st, 1000)
        assertEquals(CONNECTING, s(NetStat("n", connecting = true, error = "x")))
        assertEquals(CANT_START, s(NetStat("n", error = "bad", handshake = 990)))
        assertEquals(CANT_START, s(VpnHolding.offStubs(listOf(spec("n")), setOf("n")).single()))
        assertEquals(CONNECTED, s(NetStat("n", error = " ", handshake = 821)))
        assertEquals(NOT_ANSWERING, s(NetStat("n", handshake = 820, since = 900)))
        assertEquals(CONNECTING, s(NetStat("n", handshake = 100, since = 981)))
        assertEquals(NOT_ANSWERING, s(NetStat("n", since = 980)))
    }

    @Test
    fun routesAreParsedDedupedAndV6NeedsAV6Address() {
        val b = spec("b", "10.1.2.3/24", "10.1.2.0/24", "bogus", "10.0.0.0/33", "fd00::/8")
        val a = spec("a", "10.1.0.0/16").copy(dns = NetDnsSpec(listOf("10.1.0.1")))
        assertEquals(listOf("10.1.0.0/16", "10.1.2.0/24", "192.0.0.53/32"), VpnRoutes.tun(listOf(b, a)))
        assertEquals(listOf("10.1.2.0/24", "fd00::/8"), VpnRoutes.tun(listOf(b.copy(addresses = listOf("fd00::2/128")))))
        // The longest matching prefix wins; on equal prefixes the later spec wins; an unparsable
        // address has no owner.
        assertEquals("b", VpnRoutes.owner(listOf(b, a), "10.1.2.9"))
        assertEquals("a", VpnRoutes.owner(listOf(b, a), "10.1.3.9"))
        assertEquals("m", VpnRoutes.owner(listOf(spec("z", "10.9.0.0/16"), spec("m", "10.9.0.0/16")), "10.9.1.1"))
        assertNull(VpnRoutes.owner(listOf(a), "nope"))
    }

    @Test
    fun rowTextsChipsAndWhy() {
        // While connecting, only the waiting chip shows. Once connected, state and traffic show
        // but no uptime at 0. Not answering shows only state.
        fun row(st: VpnState, waiting: String? = null, up: Long = 0) =
            VpnRowView("n", "N", "", NetLogo.WIREGUARD, on = true, state = st, upSecs = up, tx = 1023, waiting = waiting)
        fun chips(r: VpnRowView) = VpnHomeRows.chips(r).map { it.kind to it.text }
        assertEquals(listOf(ChipKind.WAITING to "on Home"), chips(row(CONNECTING, "on Home")))
        assertEquals(listOf(ChipKind.STATE to "Connected", ChipKind.TRAFFIC to "\u2193 0 B  \u2191 1023 B"), chips(row(CONNECTED, "on Home")))
        assertEquals(listOf(ChipKind.STATE to "Not answering"), chips(row(NOT_ANSWERING, up = 50)))

        // A blank Wi-Fi name falls back to "on Wi-Fi", and an unknown link type reads "here".
        assertEquals(listOf("on Ethernet", "on Cafe", "on Wi-Fi", "on mobile data", "here"),
            listOf(LinkEnv(LinkType.ETHERNET), LinkEnv(LinkType.WIFI, "Cafe"), LinkEnv(LinkType.WIFI, " "),
                LinkEnv(LinkType.MOBILE), LinkEnv(null)).map(VpnHomeRows::waitingWhere))

        val wifi = LinkEnv(LinkType.WIFI, "Home")
        // If the link's type is enabled, the text names the Wi-Fi. An empty list reads "Off
        // everywhere". Otherwise the enabled types are listed in the order Ethernet, Wi-Fi, mobile
        // data.
        assertEquals("Off on Home", VpnHomeRows.heldBecause(NetRule(on = listOf("WIFI")), wifi))
        assertEquals("Off everywhere", VpnHomeRows.heldBecause(NetRule(on = emptyList()), wifi))
        assertEquals("Mobile data only", VpnHomeRows.heldBecause(NetRule(on = listOf("MOBILE")), wifi))
        assertEquals("Ethernet and mobile data only", VpnHomeRows.heldBecause(NetRule(on = listOf("MOBILE", "ETHERNET")), wifi))
        assertEquals("Ethernet, Wi-Fi and mobile data only", VpnHomeRows.heldBecause(NetRule(), LinkEnv(LinkType.WIFI)))
    }

    @Test
    fun uptimeAndBytesPickTheirUnits() {
        // Only the two largest units are shown (61 s reads "1 m"), and negative values read "0 s".
        assertEquals(listOf("1 d 1 h", "1 h 1 m", "1 m", "59 s", "0 s"), listOf(90061L, 3660, 61, 59, -5).map(VpnUptime::words))
        // 1048575 rounds up to "1.0 MB"; TB is the largest unit, so huge values stay in TB, and
        // negatives read "0 B".
        assertEquals(listOf("0 B", "1023 B", "1.0 KB", "1.0 MB", "5.0 GB", "3.0 TB", "2048.0 TB"),
            listOf(-1L, 1023, 1024, 1048575, 5L shl 30, 3L shl 40, 2048L shl 40).map(NetFormat::bytes))
    }

    @Test
    fun carriesSummaryAndRows() {
        // No carries gives no summary. Unknown contents give the waiting text. Otherwise suffixes
        // are shown before names, and names appear only when there are no suffixes.
        assertNull(Carries.summary("Home", null))
        assertEquals("Carries: All your internet", Carries.summary("Home", NetCarries(all = true)))
        assertEquals(Carries.WAITING, Carries.summary("Home", NetCarries()))
        assertEquals("Carries: Home only \u00b7 a.lan", Carries.summary("Home", NetCarries(suffixes = listOf("a.lan"), names = listOf("b"), known = true)))
        assertEquals("Carries: Home only \u00b7 nas", Carries.summary("Home", NetCarries(names = listOf("nas"), known = true)))
        assertEquals("Carries: Home only", Carries.summary("Home", NetCarries(known = true)))
        assertEquals(listOf(true, false, false), listOf(NetCarries(), NetCarries(all = true), null).map(Carries::waiting))

        // While waiting, the rows are network, waiting, else and all, with the network ranges
        // joined by commas.
        val wait = Carries.rows("Home", NetCarries(network = listOf("10.0.0.0/24", "fd00::/64")))
        assertEquals(listOf("network", "waiting", "else", "all"), wait.map { it.id })
        assertEquals(listOf(CarryTone.GOOD, CarryTone.AMBER, CarryTone.GOOD, CarryTone.OFF), wait.map { it.tone })
        assertEquals("10.0.0.0/24, fd00::/64", wait[0].line)
        // With all set, the last row turns amber; own addresses lose their /32 and the names
        // become a count.
        val all = Carries.rows("Home", NetCarries(own = listOf("10.0.0.2/32", "10.0.0.3"), suffixes = listOf("a.lan"), names = listOf("x", "y"), all = true))
        assertEquals(listOf("None", "10.0.0.2 \u00b7 10.0.0.3", "a.lan and everything under it \u00b7 2 other names",
            "Goes through Home too", "On \u00b7 everything goes through Home"), all.map { it.line })
        assertEquals(CarryTone.AMBER, all.last().tone)
        val bare = Carries.rows("Home", NetCarries(names = listOf("x"), known = true))
        // With no own addresses, the row says only the private network is carried.
        assertEquals(listOf("None, only its private network", "1 other name"), bare.subList(1, 3).map { it.line })
    }

    @Test
    fun blockNoticeAndAddGroups() {
        // A blank app name gives a generic notice; a given name is trimmed and the notice names
        // both apps.
        assertTrue(VpnBlock.notice(" ").startsWith("Another VPN app is on"))
        val n = VpnBlock.notice(" Acme VPN ", me = "Us")
        assertTrue(n.startsWith("Acme VPN is on") && "won't let Us start" in n, n)
        // Values 0 through 999 count as refused by the system; -1 and 1000 do not.
        assertEquals(listOf(false, true, true, false), listOf(-1L, 0, 999, 1000).map(VpnBlock::refusedBySystem))

        // Without the ZalvoTix app, its entry is disabled and tells the person to install it
        // first.
        val off = AddNetwork.groups(lpHere = false, canScan = false)
        assertEquals(listOf(2, 1, 1), off.map { it.entries.size })
        assertEquals(listOf(false, true), off[0].entries.map { it.enabled })
        assertEquals("Install the ZalvoTix app first", off[0].entries[0].line)
        val on = AddNetwork.groups(lpHere = true, canScan = true)
        assertTrue(on[0].entries[0].enabled)
        assertEquals(listOf(AddWay.WIREGUARD_FILE, AddWay.QR), on[2].entries.map { it.way })
    }
}
