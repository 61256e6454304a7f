/*
 * Checks how scanned text becomes a saved network: it is read into a config or refused with a
 * reason, then given a free display name, a unique id and a spec. It also checks peer parsing, and
 * that link requests and replies survive a write-then-parse round trip while malformed text gives
 * null.
 */
package org.zalvotix.vpn.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class WgQrImportTest {
    /**
     * The same key text serves as both the private key and the peer's public key.
     */
    private val key = "a".repeat(43) + "="
    private val peer = "[Peer]\nPublicKey = $key\nAllowedIPs = 0.0.0.0/0\n"

    @Test
    fun aScannedConfigBecomesANewOwnNet() {
        // The leading blank line, the space and the lower-case section header still read as a
        // config.
        val got = WgQrImport.read("\n [interface]\nPrivateKey = $key\nAddress = 10.0.0.2/32\n$peer") as WgScan.Config
        // " wireguard" still blocks "WireGuard" despite its case and space, so the next free name
        // is "WireGuard 2".
        val name = WgQrImport.freeName(listOf(" wireguard", "Home"))
        assertEquals("WireGuard 2", name)
        // "own-wireguard-2" is already taken, so a "-2" suffix is added.
        val id = VpnHolding.newOwnId(name, setOf("own-wireguard-2"))
        assertEquals("own-wireguard-2-2", id)
        assertNotNull(VpnHolding.ownSpec(OwnNet(id, name, got.text)))

        // AllowedIPs lines add up, and a keepalive may be "off".
        val two = WgConfFile.parse("[Interface]\nPrivateKey = $key\n${peer}AllowedIPs = ::/0\nPersistentKeepalive = off\n")!!.peers.single()
        // The second AllowedIPs line is appended, and "off" reads as a keepalive of 0.
        assertEquals(listOf("0.0.0.0/0", "::/0") to 0, two.allowedIps to two.keepalive)
    }

    @Test
    fun unusableScansAreRefusedWithTheirReason() {
        fun words(t: String?) = (WgQrImport.read(t) as WgScan.Refused).words
        assertEquals(WgQrImport.NOTHING, words(null))
        assertEquals(WgQrImport.NOTHING, words(" \n "))
        assertEquals(WgQrImport.NOT_WIREGUARD, words("https://example.com/?a=b"))
        assertEquals(WgQrImport.NOT_WIREGUARD, words("[Interface]\nnot a setting"))
        // A peer with no PublicKey makes the whole text count as not WireGuard.
        assertEquals(WgQrImport.NOT_WIREGUARD, words("[Interface]\nPrivateKey = $key\n[Peer]\nAllowedIPs = 0.0.0.0/0"))
        assertEquals(WgQrImport.NO_KEY, words("[Interface]\nPrivateKey =\nAddress = 10.0.0.2/32\n$peer"))

        // With 1 to 98 taken, only "WireGuard 99" is left; taking that too, in any case, leaves no
        // name, and freeName throws.
        val taken = listOf("WireGuard") + (2..98).map { "WireGuard $it" }
        assertEquals("WireGuard 99", WgQrImport.freeName(taken))
        assertFailsWith<NoSuchElementException> { WgQrImport.freeName(taken + "wireguard 99") }
    }

    @Test
    fun linkLinesRoundTripAndBadLinesGiveNull() {
        val spec = NetSpec("srv-home", key, listOf("10.0.0.2/32"),
            listOf(NetPeerSpec(key, endpoint = "h.example:51820", allowedIps = listOf("10.0.0.0/24"), keepalive = 25)),
            dns = NetDnsSpec(listOf("10.0.0.1")), serverId = "s1")
        val net = LinkedNet("srv-home", "Home", spec)
        val req = LinkRequest("add", "srv-home", net)
        assertEquals(req, LinkWire.parseRequest(LinkWire.request(req)))
        val rep = LinkReply(ok = true, nets = listOf(net), servers = listOf(LinkServer("home", "Home", "s1")))
        assertEquals(rep, LinkWire.parseReply(LinkWire.reply(rep)))
        // The unknown "later" key is passed over.
        assertEquals(true, LinkWire.parseReply("""{"ok":true,"later":1}""")?.ok)
        // A JSON array where an object is needed gives null.
        assertNull(LinkWire.parseRequest("[1]"))
        assertNull(LinkWire.parseReply("{ok"))
        assertNull(LinkWire.parseRequest(null))
    }
}
