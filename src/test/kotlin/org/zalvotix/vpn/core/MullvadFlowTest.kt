package org.zalvotix.vpn.core

import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Http
import org.zalvotix.stubs.MullvadStandIn
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MullvadFlowTest {
    private val now = 1_900_000_000L
    private val account = "1234567890123456"
    private val relays = MullvadStandIn.defaultRelays()
    private val server = MullvadStandIn(mapOf(account to now + 86_400), relays).start()
    private val crypto = Crypto()

    // Stockholm answers fastest; every offered relay answers.
    private val probe = object : MvProbe {
        override fun rtts(relays: List<MvRelay>) =
            relays.associate { it.hostname to if (it.hostname == "se-sto-wg-001") 5L else 40L }
    }
    private val flow = MullvadFlow(MullvadAccountApi(Http(), server.base) { now }, crypto, probe)
    private val added = mutableListOf<MvAdded>()
    private val state = MullvadAddState(flow, run = { it() }, onAdded = { added += it })

    @AfterTest
    fun stop() = server.stop()

    private fun line(conf: String, key: String) = conf.lines().single { it.startsWith("$key = ") }.substringAfter(" = ")

    private fun keyOf(r: String) = relays.single { it.hostname == r }.publicKey

    private fun opened() {
        state.typed("1234 5678 9012 3456")
        state.next()
        assertEquals(MullvadAddState.Stage.PICK, state.stage)
    }

    @Test
    fun anAccountOpensAndThisDeviceIsAddedToIt() {
        state.typed("1234-5678-9012-3456-78")
        assertEquals(account, state.account)
        assertTrue(state.canContinue)
        opened()
        assertEquals(listOf("de" to 2, "se" to 2, "ch" to 1), state.countries.map { it.code to it.servers })
        assertEquals("de", state.country)

        state.pickCountry("se")
        state.add()
        val a = added.single()
        val d = server.devicesOf(account).single()
        assertEquals(MullvadLink(account, d.id, d.name, "se-sto-wg-001", "se", "Sweden", "Stockholm"), a.link)
        assertEquals("Mullvad (Sweden)", a.name)
        val priv = Base64.getDecoder().decode(line(a.conf, "PrivateKey"))
        assertEquals(d.pubkey, Base64.getEncoder().encodeToString(crypto.x25519Public(priv)))
        assertEquals("${d.ipv4}, ${d.ipv6}", line(a.conf, "Address"))
        assertEquals("10.64.0.1", line(a.conf, "DNS"))
        assertEquals(keyOf("se-sto-wg-001"), line(a.conf, "PublicKey"))
        assertEquals("127.0.0.21:51820", line(a.conf, "Endpoint"))

        // A named server wins over the fastest; one that is not in the country adds nothing.
        state.hostname = "se-got-wg-001"
        state.add()
        assertEquals("127.0.0.11:51820", line(added.last().conf, "Endpoint"))
        assertFalse(added.last().link.fastest)
        state.hostname = "de-fra-wg-001"
        state.add()
        assertEquals("That server isn't there any more. Pick another.", state.error)
        assertEquals(2, server.devicesOf(account).size)
        assertFalse(state.busy)
    }

    @Test
    fun aShortUnknownOrExpiredAccountStopsAtTheAccountStep() {
        server.addAccount("1111222233334444", now)
        for ((typed, words) in listOf(
            "1234 5678" to "A Mullvad account number is 16 digits.",
            "9999 9999 9999 9999" to "That account number isn't right.",
            "1111 2222 3333 4444" to "This Mullvad account has run out of time.",
        )) {
            state.typed(typed)
            state.next()
            assertTrue(state.error!!.startsWith(words), state.error)
            assertEquals(MullvadAddState.Stage.ACCOUNT, state.stage)
            assertNull(state.opened)
        }
        state.typed("1234 5678")
        assertFalse(state.canContinue)
    }

    @Test
    fun aFullAccountListsItsDevicesAndRemovingOneRetriesTheAdd() {
        server.fill(account, 5)
        opened()
        state.add()
        assertEquals(MullvadAddState.Stage.DEVICES, state.stage)
        assertEquals(server.devicesOf(account).map { it.id }, state.devices.map { it.id })
        assertTrue(added.isEmpty())

        val gone = state.devices.first().id
        state.removeThenAdd(gone)
        val ids = server.devicesOf(account).map { it.id }
        assertEquals(5, ids.size)
        assertFalse(gone in ids)
        assertTrue(added.single().link.deviceId in ids)
        assertEquals(MullvadAddState.Stage.PICK, state.stage)

        // Full again: a removal that fails leaves the list up and adds nothing.
        state.add()
        state.removeThenAdd(gone)
        assertEquals(MullvadAddState.Stage.DEVICES, state.stage)
        assertEquals("Mullvad had a problem (404). Try again in a moment.", state.error)
        assertEquals(1, added.size)
    }

    @Test
    fun forgettingRemovesTheDeviceAndOneAlreadyGoneCountsAsForgotten() {
        val o = assertIs<Mv.Ok<MvOpened>>(flow.open(account)).value
        val relay = flow.choose(o, "ch", null)!!
        val link = assertIs<Mv.Ok<MvAdded>>(flow.add(o, relay, true)).value.link
        assertEquals(listOf(link.deviceId), server.devicesOf(account).map { it.id })

        assertNull(flow.forget(link))
        assertTrue(server.devicesOf(account).isEmpty())
        assertNull(flow.forget(link))
        assertEquals(
            "That account number isn't right. Check the 16 digits on your Mullvad account.",
            flow.forget(link.copy(account = "9999999999999999")),
        )
    }

    @Test
    fun parseRelaysMapsWireGuardRelaysAndSkipsTheRest() {
        val api = MullvadAccountApi(Http(), server.base)
        val body = """
            {"locations": {"se-got": {"country": "Sweden", "city": "Gothenburg"}},
             "wireguard": {"ipv4_gateway": "10.64.0.1", "ipv6_gateway": "fc00::1",
              "port_ranges": [[53, 53], [51820], "x"], "shadowsocks_port_ranges": [[51900, 51949]],
              "relays": [
               {"hostname": "se-got-wg-001", "location": "se-got", "active": true, "owned": true,
                "ipv4_addr_in": "203.0.113.11", "public_key": "K1", "features": {"daita": {}},
                "shadowsocks_extra_addr_in": ["198.51.100.11", "2001:db8::1", "", null]},
               {"hostname": "de-fra-wg-001", "location": "de-fra", "ipv4_addr_in": "203.0.113.31",
                "public_key": "K2", "daita": true},
               {"hostname": "off", "location": "se-got", "active": false, "ipv4_addr_in": "1.1.1.1", "public_key": "K"},
               {"location": "se-got", "ipv4_addr_in": "1.1.1.2", "public_key": "K"},
               {"hostname": "no-ip", "location": "se-got", "public_key": "K"},
               {"hostname": "no-key", "location": "se-got", "ipv4_addr_in": "1.1.1.3"},
               {"hostname": "no-loc", "ipv4_addr_in": "1.1.1.4", "public_key": "K"},
               7]}}
        """
        val l = assertIs<Mv.Ok<MvRelayList>>(api.parseRelays(body)).value
        val row = { r: MvRelay -> listOf(r.hostname, r.countryCode, r.country, r.city, r.ip, r.publicKey, r.owned, r.daita, r.ssAddrs) }
        assertEquals(
            listOf(
                listOf("se-got-wg-001", "se", "Sweden", "Gothenburg", "203.0.113.11", "K1", true, true, listOf("198.51.100.11")),
                listOf("de-fra-wg-001", "de", "DE", "fra", "203.0.113.31", "K2", false, true, emptyList<String>()),
            ),
            l.relays.map(row),
        )
        assertEquals(listOf("10.64.0.1", "fc00::1"), listOf(l.gateway4, l.gateway6))
        assertEquals(listOf(53..53, 51820..51820), l.ports)
        assertEquals(listOf(51900..51949), l.ssPorts)

        for (bad in listOf("""{"locations": {}}""", """{"wireguard": {"relays": [{"active": false}]}}""", "[]")) {
            assertIs<Mv.Err>(api.parseRelays(bad), bad)
        }
    }

    @Test
    fun theLegacyApiRegistersAndBuildsAPeerThroughTheStandIn() {
        val api = MullvadApi(Http(), server.base)
        val key = Wg.generate(crypto).publicKey
        val addr = assertIs<MullvadApi.Result.Ok<Pair<String, String?>>>(api.register("1234 5678 9012 3456", key)).value
        val d = server.devicesOf(account).single()
        assertEquals(key to (d.ipv4 to d.ipv6), d.pubkey to addr)
        assertEquals(addr, (api.register(account, key) as MullvadApi.Result.Ok).value)
        assertEquals(1, server.devicesOf(account).size)

        val list = assertIs<MullvadApi.Result.Ok<List<MullvadRelay>>>(api.relays()).value
        assertFalse(list.any { it.hostname == "se-got-wg-002" })
        val peer = api.peerFor(api.pick(list, "sweden")!!, addr)
        assertEquals(
            listOf(keyOf("se-got-wg-001"), "127.0.0.11:51820", d.ipv4, d.ipv6, "se-got-wg-001 (Gothenburg, Sweden)"),
            listOf(peer.publicKey, peer.endpoint, peer.ipv4, peer.ipv6, peer.label),
        )

        server.fill(account, 4)
        for ((number, words) in listOf("9999999999999999" to "does not know", account to "five devices")) {
            val e = assertIs<MullvadApi.Result.Err>(api.register(number, Wg.generate(crypto).publicKey))
            assertTrue(words in e.message, e.message)
        }
        val busy = object : Http() {
            override fun post(url: String, headers: Map<String, String>, body: String) = Response(429, "Too Many Requests")
        }
        val e = assertIs<MullvadApi.Result.Err>(MullvadApi(busy, server.base).register(account, key))
        assertTrue("too many tries" in e.message, e.message)
    }
}
