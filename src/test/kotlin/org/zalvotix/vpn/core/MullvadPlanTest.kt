package org.zalvotix.vpn.core

import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MullvadPlanTest {
    private fun relay(h: String, cc: String, ip: String, owned: Boolean = false, daita: Boolean = false, ss: List<String> = emptyList()) =
        MvRelay(h, cc, cc.uppercase(), "City", ip, "k-$h", owned, daita, ss)

    private val exit = relay("se-got-001", "se", "10.0.0.1")
    private val relays = listOf(
        exit,
        relay("se-sto-002", "se", "10.0.0.2", daita = true),
        relay("de-fra-001", "de", "10.0.1.1", daita = true, ss = listOf("10.0.1.9")),
        relay("de-fra-002", "de", "10.0.1.2", owned = true),
        relay("de-ber-003", "de", "10.0.1.3"),
    )
    private val list = MvRelayList(relays, "10.64.0.1", null, listOf(4000..4100))

    private fun probe(vararg t: Pair<String, Long>) = object : MvProbe {
        override fun rtts(relays: List<MvRelay>) = mapOf(*t)
    }
    private val silent = probe()
    private val broken = object : MvProbe {
        override fun rtts(relays: List<MvRelay>): Map<String, Long> = error("down")
    }

    /** Draws `from + k`, capped at the last value. */
    private fun fixed(k: Int) = object : Random() {
        override fun nextBits(bitCount: Int) = 0
        override fun nextInt(from: Int, until: Int) = from + minOf(k, until - from - 1)
    }

    private fun ok(want: MullvadOpts, l: MvRelayList = list, p: MvProbe = silent, exitHost: String = exit.hostname) =
        (MullvadPlan.resolve(want, l, exitHost, p) as MullvadPlan.Result.Ok).opts

    private fun err(want: MullvadOpts, l: MvRelayList = list, exitHost: String = exit.hostname) =
        (MullvadPlan.resolve(want, l, exitHost, silent) as MullvadPlan.Result.Err).words

    @Test
    fun multihopOptionsReachTheEngineThroughTheOwnNet() {
        val dev = MvDevice("d", "dev", "pub", "10.66.0.2/32", null, null)
        val conf = MullvadSetup.conf("b".repeat(43) + "=", dev, exit, list)
        val link = MullvadLink("acc", "d", "dev", exit.hostname, "se", "SE", "City",
            opts = MullvadOpts(multihop = true, entryCountry = "de", quantum = true, obfs = "udp2tcp"))
        val opts = ok(link.opts, p = probe("de-fra-001" to 30L, "de-ber-003" to 9L))
        val own = OwnNet("own-mv", "Mullvad", conf, link.copy(opts = opts))

        val spec = VpnHolding.ownSpec(own, mullvadKeepalive = VpnHolding.PHONE_MULLVAD_KEEPALIVE)!!
        val engine = MullvadPlan.engine(opts)
        assertEquals(engine, spec.mullvad)
        assertEquals(NetHop("k-de-ber-003", "10.0.1.3:4000"), engine.entry)
        assertEquals(NetObfs("udp2tcp", "10.0.1.3:443"), engine.fixedObfs)
        assertEquals("10.0.0.1:51820", spec.peers.single().endpoint)
        assertEquals(1280, spec.mtu)
        assertEquals(75, spec.peers.single().keepalive)
        assertEquals("Multihop \u00b7 Quantum-resistant \u00b7 UDP-over-TCP",
            MullvadPlan.runningWords(listOf("multihop", "quantum", "udp2tcp")))
    }

    @Test
    fun ownSpecAppliesMullvadRulesOnlyWhenTheyApply() {
        val conf = "[Interface]\nPrivateKey = pk\nAddress = 10.66.0.2/32\nMTU = 1380\n" +
            "[Peer]\nPublicKey = a\nEndpoint = 10.0.0.1:4000\nAllowedIPs = 10.8.0.0/16\nPersistentKeepalive = 25\n" +
            "[Peer]\nPublicKey = b\nEndpoint = 10.0.0.2:4000\nAllowedIPs = 10.9.0.0/16\nPersistentKeepalive = 120\n" +
            "[Peer]\nPublicKey = c\nAllowedIPs = 10.7.0.0/16\n"
        fun spec(opts: MullvadOpts?) = VpnHolding.ownSpec(
            OwnNet("own-x", "x", conf, opts?.let { MullvadLink("a", "d", "n", "h", "se", "SE", "C", opts = it) }), mullvadKeepalive = 75)!!

        assertEquals(listOf(25, 120, 0), spec(null).peers.map { it.keepalive })
        assertFalse(MullvadOpts(multihop = true, entryCountry = "de", obfs = "auto").active())
        val idle = spec(MullvadOpts())
        assertNull(idle.mullvad)
        assertEquals(listOf(75, 120, 0), idle.peers.map { it.keepalive })
        val quantum = spec(MullvadOpts(quantum = true))
        assertTrue(quantum.mullvad!!.quantum)
        assertEquals(1380, quantum.mtu)
        assertEquals("10.0.0.1:4000", quantum.peers[0].endpoint)
        assertEquals(1280, spec(MullvadOpts(autoObfs = listOf(NetObfs("udp2tcp", "x:443")))).mtu)
    }

    @Test
    fun multihopEntryByHostOrCountry() {
        val byHost = ok(MullvadOpts(multihop = true, entryHost = "se-sto-002", entryCountry = "de"))
        assertEquals("se-sto-002", byHost.entry!!.hostname)
        assertEquals("de", byHost.entryCountry)
        assertEquals("se", ok(MullvadOpts(multihop = true, entryHost = "se-sto-002")).entryCountry)
        val fallback = ok(MullvadOpts(multihop = true, entryHost = "xx-gone", entryCountry = "de"), p = broken)
        assertEquals("de-fra-002", fallback.entry!!.hostname)
        val tie = ok(MullvadOpts(multihop = true, entryCountry = "de"), p = probe("de-fra-002" to 5L, "de-ber-003" to 5L))
        assertEquals("de-ber-003", tie.entry!!.hostname)
        val daita = ok(MullvadOpts(multihop = true, entryCountry = "de", daita = true), p = probe("de-ber-003" to 1L))
        assertEquals("de-fra-001", daita.entry!!.hostname)
        val none = ok(MullvadOpts(multihop = true))
        assertTrue(none.multihop)
        assertNull(none.entry)
        assertNull(none.entryCountry)
    }

    @Test
    fun multihopErrors() {
        assertTrue("no longer" in err(MullvadOpts(), exitHost = "zz"))
        assertEquals("Pick the country to go in through.", err(MullvadOpts(multihop = true, entryCountry = "fr")))
        assertEquals("Pick an entry country with DAITA servers.",
            err(MullvadOpts(multihop = true, entryCountry = "de", daita = true), MvRelayList(relays.filter { !it.daita }, "g", null, emptyList())))
        assertTrue("must be different" in err(MullvadOpts(multihop = true, entryHost = exit.hostname)))
        assertTrue("has to support DAITA" in err(MullvadOpts(multihop = true, entryHost = "de-ber-003", daita = true)))
    }

    @Test
    fun daitaPutsAServerInFrontUnlessDirectOnly() {
        val smart = ok(MullvadOpts(daita = true), p = probe("de-fra-001" to 1L, "se-sto-002" to 50L))
        assertEquals("se-sto-002", smart.entry!!.hostname)
        assertTrue(smart.smart)
        assertNull(smart.entryCountry)
        val abroad = ok(MullvadOpts(daita = true), MvRelayList(relays.filter { it.hostname != "se-sto-002" }, "g", null, emptyList()))
        assertEquals("de-fra-001", abroad.entry!!.hostname)
        val direct = ok(MullvadOpts(daita = true), exitHost = "de-fra-001")
        assertNull(direct.entry)
        assertFalse(direct.smart)
        val hopless = ok(MullvadOpts(multihop = true, daita = true))
        assertTrue(hopless.multihop)
        assertEquals("se-sto-002", hopless.entry!!.hostname)
        assertTrue("Direct only" in err(MullvadOpts(daita = true, directOnly = true)))
        assertTrue("no DAITA server" in err(MullvadOpts(daita = true), MvRelayList(listOf(exit), "g", null, emptyList())))
    }

    @Test
    fun obfuscationAimsAtTheEntryElseTheExit() {
        val off = ok(MullvadOpts(obfs = "off"))
        assertNull(off.fixedObfs)
        assertTrue(off.autoObfs.isEmpty())
        assertEquals(NetObfs("udp2tcp", "10.0.0.1:443"), ok(MullvadOpts(obfs = "udp2tcp")).fixedObfs)
        assertEquals(listOf(NetObfs("udp2tcp", "10.0.0.1:443")), ok(MullvadOpts(obfs = "auto")).autoObfs)
        assertTrue("no Shadowsocks" in err(MullvadOpts(obfs = "shadowsocks")))
        val ss = ok(MullvadOpts(multihop = true, entryHost = "de-fra-001", obfs = "shadowsocks"))
        assertTrue(ss.fixedObfs!!.target.startsWith("10.0.1.9:"))
        val auto = ok(MullvadOpts(multihop = true, entryHost = "de-fra-001", obfs = "auto"))
        assertEquals(listOf("shadowsocks", "udp2tcp"), auto.autoObfs.map { it.kind })
        assertEquals("10.0.1.1:443", auto.autoObfs[1].target)
    }

    @Test
    fun shadowsocksPortsSpanAllRanges() {
        val withAddr = relays[2]
        assertEquals(NetObfs("shadowsocks", "10.0.1.9:65535"), MullvadPlan.shadowsocksTarget(withAddr, list, fixed(Int.MAX_VALUE)))
        val l = MvRelayList(relays, "g", null, emptyList(), listOf(100..101, 50..40, 200..202))
        assertEquals("10.0.0.1:201", MullvadPlan.shadowsocksTarget(exit, l, fixed(3))!!.target)
        assertEquals("10.0.0.1:202", MullvadPlan.shadowsocksTarget(exit, l, fixed(4))!!.target)
        assertEquals("10.0.0.1:100", MullvadPlan.shadowsocksTarget(exit, l, fixed(0))!!.target)
        assertNull(MullvadPlan.shadowsocksTarget(exit, MvRelayList(relays, "g", null, emptyList(), listOf(9..8))))
    }

    @Test
    fun runningWordsNamesKnownTagsOnly() {
        assertNull(MullvadPlan.runningWords(emptyList()))
        assertEquals("DAITA \u00b7 Shadowsocks \u00b7 lwo", MullvadPlan.runningWords(listOf("daita", "shadowsocks", "lwo")))
    }
}
