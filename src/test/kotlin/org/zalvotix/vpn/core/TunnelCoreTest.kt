/*
 * Drives TunnelCore through a fake TunnelHost whose clock, certificates and flags the tests change
 * between calls. An app, identified by uid, asks to add, update or remove a tunnel. TunnelChecks
 * validates and tidies the fields first, then the core checks ownership, range overlap and limits.
 * A new or widened tunnel becomes a pending question, and its token is settled by approve or deny.
 * The file also checks TunnelStatus and how a stored ExternalTunnel turns into a NetSpec.
 */
package org.zalvotix.vpn.core

import org.zalvotix.vpn.core.TunnelError.*
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TunnelCoreTest {
    /**
     * Key-shaped string of 44 characters ending in '=': the form validate accepts, while 44
     * letters without the '=' are refused.
     */
    private val key = "a".repeat(43) + "="
    private val work = "com.example.work"

    /**
     * uid 7 maps to the work package and uid 5 to the other package. uid 9 maps to both, so it
     * cannot be told apart. Any other uid maps to nothing.
     */
    private val host = object : TunnelHost {
        var n = 0
        var changes = 0
        // Clock in milliseconds as returned by now(); tests move it forward to expire questions.
        var time = 1000L
        var zalvo = false
        var auto = true
        var own = emptyList<UsedRange>()
        // Mutable so a test can act as if an app was re-signed with a new certificate.
        val certs = mutableMapOf(work to setOf("ab12"), "com.example.other" to setOf("cd34"))
        override fun packagesOf(uid: Int) = when (uid) {
            7 -> listOf(work)
            5 -> listOf("com.example.other")
            9 -> listOf(work, "com.example.other")
            else -> emptyList()
        }
        override fun certsOf(pkg: String) = certs[pkg].orEmpty()
        override fun labelOf(pkg: String) = "Work"
        override fun ownRanges() = own
        override fun now() = time
        override fun changed() { changes++ }
        // Tokens come out as t0, t1, … so each question gets a distinct one.
        override fun token() = "t${n++}"
        override fun isZalvoTix(pkg: String) = zalvo
        override fun autoReconnect() = auto
    }

    /**
     * With its defaults, this builds a request that passes validation; each test overrides only
     * the field it probes.
     */
    private fun fields(
        ranges: List<String>? = listOf("100.88.0.0/24"), id: String = "office", address: String = "100.88.0.2/32",
        privateKey: String = key, psk: String? = null, endpoint: String = "vpn.example.com:51820",
        dns: String? = null, domains: List<String>? = null, icon: String? = null, spk: String = key,
    ) = TunnelFields(id, "Office", icon, address, privateKey, spk, psk, endpoint, ranges, null, null, dns, domains)

    private fun core() = TunnelCore(host, ExternalTunnelStore(SecretStore()), ApprovedStore(SecretStore()))

    private fun tunnel(id: String, pkg: String = work, range: String = "100.88.0.0/24", dns: String? = null, domains: List<String> = emptyList()) =
        ExternalTunnel(id, pkg, "ab12", "Work", "N", "shield", "100.88.0.2/32", key, key, null, "vpn.example.com:51820", listOf(range), dnsServer = dns, dnsDomains = domains)

    /**
     * Adds a tunnel and approves its question at once, asserting that the approval succeeded.
     */
    private fun TunnelCore.added(uid: Int, f: TunnelFields) = assertTrue(approve(add(uid, f).token).ok)

    @Test
    fun anAppAsksAndThePersonAllows() {
        val core = TunnelCore(host, ExternalTunnelStore(SecretStore()), ApprovedStore(SecretStore()))
        val asked = core.add(7, fields(listOf("100.88.0.0/24")))
        // A new tunnel is not stored at once; it waits as a question the person must answer.
        assertEquals("pending", asked.state)
        assertNotNull(core.pending(asked.token))
        assertTrue(core.approve(asked.token).ok)
        assertEquals(listOf("office"), core.mine(7)!!.map { it.id })
        // uid 8 maps to no package, so the call is refused before any range is looked at.
        assertEquals(TunnelError.NOT_ALLOWED, core.add(8, fields(listOf("100.89.0.0/24"))).error)
    }

    @Test
    fun validateNamesTheBadFieldAndTidiesGoodInput() {
        // The helper asserts a BAD_REQUEST naming the given field and, when text is given, that
        // the message contains it.
        fun bad(f: TunnelFields, field: String, text: String? = null) {
            val b = assertIs<Checked.Bad>(TunnelChecks.validate(f))
            assertEquals(BAD_REQUEST, b.error)
            assertEquals(field, b.field)
            text?.let { assertTrue(it in b.text, b.text) }
        }
        bad(fields(endpoint = ""), "endpoint")
        // A host label of 64 characters makes the endpoint invalid.
        bad(fields(endpoint = "a".repeat(64) + ".example.com:51820"), "endpoint")
        bad(fields(dns = "100.88.0.53", domains = listOf("a".repeat(64) + ".example")), "dnsDomains")
        bad(fields(privateKey = "a".repeat(44)), "privateKey")
        bad(fields(psk = "abc"), "presharedKey")
        bad(fields(address = "127.0.0.1/32"), "address")
        bad(fields(address = "100.88.0.2/33"), "address")
        // The default route is refused, and the message quotes the offending range.
        bad(fields(ranges = listOf("100.88.0.0/24", "0.0.0.0/0")), "allowedIps", "\"0.0.0.0/0\"")
        bad(fields(ranges = listOf("10.0.0.0/7")), "allowedIps")
        // A multicast range is refused.
        bad(fields(ranges = listOf("224.1.0.0/16")), "allowedIps")
        // Between 1 and 8 ranges are accepted; none or nine are refused.
        bad(fields(ranges = emptyList()), "allowedIps", "1 to 8")
        bad(fields(ranges = List(9) { "100.88.$it.0/24" }), "allowedIps")
        // A DNS server and domains must be given together; either one alone names the missing
        // field.
        bad(fields(domains = listOf("corp.example")), "dnsServer", "Give the DNS server")
        bad(fields(dns = "100.88.0.53"), "dnsDomains", "Give the domains")
        // The DNS server must fall inside one of the allowed ranges.
        bad(fields(dns = "10.9.0.53", domains = listOf("corp.example")), "dnsServer", "inside the ranges")
        bad(fields(dns = "100.88.0.53/32", domains = listOf("corp.example")), "dnsServer", "one IPv4")
        bad(fields(dns = "100.88.0.53", domains = listOf("localhost")), "dnsDomains", "\"localhost\"")

        val c = assertIs<Checked.Ok>(
            TunnelChecks.validate(
                fields(
                    listOf("100.88.0.7/24", "100.88.0.0/24"), icon = "rocket", psk = " ",
                    endpoint = "[2001:db8::1]:051820", dns = "100.88.0.53", domains = listOf("*.Corp.Example.", "corp.example"),
                ),
            ),
        ).fields
        assertEquals(listOf("100.88.0.0/24"), c.allowedIps)
        assertEquals("shield", c.icon)
        assertNull(c.presharedKey)
        assertEquals("[2001:db8::1]:51820", c.endpoint)
        assertEquals(listOf("corp.example"), c.dnsDomains)
    }

    @Test
    fun rangesInUseElsewhereAreRefusedButTheOwnersOwnAreSkipped() {
        val core = core()
        // A host range with no owner blocks any request that overlaps it; the error text starts
        // with the first offending range.
        host.own = listOf(UsedRange(null, "100.64.0.0/16"))
        val a = core.add(7, fields(listOf("100.88.0.0/24", "100.64.5.0/24")))
        assertEquals(OVERLAP, a.error)
        assertEquals("allowedIps", a.field)
        assertTrue(a.text!!.startsWith("100.64.5.0/24 "))

        core.added(5, fields(listOf("100.90.0.0/24"), id = "x"))
        assertEquals(OVERLAP, core.add(7, fields(listOf("100.90.0.0/16"))).error)
        assertEquals("pending", core.add(5, fields(listOf("100.90.0.0/16"), id = "y")).state)

        // approve checks again: a range taken while the question was open
        val t = core.add(7, fields(listOf("100.91.0.0/24"))).token
        core.added(5, fields(listOf("100.91.0.0/16"), id = "z"))
        assertEquals(OVERLAP, core.approve(t).error)
    }

    @Test
    fun aDeniedOrExpiredQuestionLeavesNothing() {
        val core = core()
        // Deny answers not-ok with DENIED and consumes the token, so a later approve sees EXPIRED.
        val t = core.add(7, fields()).token
        val d = core.deny(t)
        assertFalse(d.ok)
        assertEquals(DENIED, d.error)
        assertNull(core.pending(t))
        assertEquals(EXPIRED, core.approve(t).error)

        val late = core.add(7, fields()).token
        // Once the clock passes EXPIRES_MS after the question, it is gone.
        host.time += TunnelCore.EXPIRES_MS + 1
        assertNull(core.pending(late))
        assertEquals(EXPIRED, core.approve(late).error)
        // Neither a denied nor an expired question stores anything or calls changed().
        assertTrue(core.store.all().isEmpty())
        assertEquals(0, host.changes)
    }

    @Test
    fun approvalAfterTheAppWasResignedIsRefusedAndConsumed() {
        val core = core()
        val t = core.add(7, fields()).token
        // The certificate changed between question and answer, so approve fails with NOT_OWNER and
        // also consumes the token: the retry gets EXPIRED.
        host.certs[work] = setOf("ff99")
        assertEquals(NOT_OWNER, core.approve(t).error)
        host.certs[work] = setOf("AB12")
        assertEquals(EXPIRED, core.approve(t).error)
        assertTrue(core.store.all().isEmpty())
    }

    @Test
    fun wideningIsAskedAgainWhileAnUnchangedReconnectIsSilent() {
        val core = core()
        // The host now reports the package as ZalvoTix; the silent re-add below depends on this.
        host.zalvo = true
        core.added(7, fields())
        // Changing only the endpoint is applied at once, with no question.
        assertEquals("updated", core.update(7, fields(endpoint = "vpn2.example.com:51820")).state)
        assertEquals("vpn2.example.com:51820", core.store.get(work, "office")!!.endpoint)

        // A wider range waits for approval, and the stored tunnel keeps its old /24 until approve
        // returns "updated".
        val wide = core.update(7, fields(listOf("100.88.0.0/16")))
        assertEquals("pending", wide.state)
        assertEquals(listOf("100.88.0.0/24"), core.store.get(work, "office")!!.allowedIps)
        assertEquals("updated", core.approve(wide.token).state)
        val had = tunnel("o", range = "100.88.0.0/16", dns = "100.88.0.53", domains = listOf("corp.example"))
        // widens compares a stored tunnel with new fields: a subdomain of a known domain is not
        // wider, but a new DNS server is. "xcorp.example" is not under "corp.example", so it also
        // counts as wider.
        fun w(dns: String, d: String) = TunnelChecks.widens(had, assertIs<Checked.Ok>(TunnelChecks.validate(fields(listOf("100.88.0.0/16"), dns = dns, domains = listOf(d)))).fields)
        assertFalse(w("100.88.0.53", "a.corp.example"))
        assertTrue(w("100.88.0.54", "corp.example"))
        assertTrue(w("100.88.0.53", "xcorp.example"))

        // After the app removes its own tunnel, re-adding the same id comes back "added" with no
        // token. Adding it again is an update, but asking a wider range through add gives EXISTS.
        assertEquals("removed", core.remove(7, "office").state)
        val back = core.add(7, fields(listOf("100.88.1.0/24")))
        assertEquals("added", back.state)
        assertNull(back.token)
        assertEquals("updated", core.add(7, fields(listOf("100.88.1.0/24"))).state)
        assertEquals(EXISTS, core.add(7, fields(listOf("100.0.0.0/8"))).error)

        core.remove(7, "office")
        val same = fields(listOf("100.88.1.0/24"))
        // Each case below turns a silent re-add back into a question: a different server key,
        // auto-reconnect off, a host that does not report the package as ZalvoTix, or removal by
        // the person instead of the app.
        assertEquals("pending", core.add(7, fields(listOf("100.88.1.0/24"), spk = "b" + key.drop(1))).state)
        host.auto = false
        assertEquals("pending", core.add(7, same).state)
        host.auto = true
        host.zalvo = false
        assertEquals("pending", core.add(7, same).state)
        host.zalvo = true
        core.removeByPerson(work, "office")
        assertEquals("pending", core.add(7, same).state)
    }

    @Test
    fun removeAndUpdateAnswerOnlyTheOwner() {
        val core = core()
        core.added(7, fields())
        // An unknown id and another app's tunnel both answer NOT_FOUND; uid 9, which maps to two
        // packages, gets NOT_ALLOWED.
        assertEquals(NOT_FOUND, core.remove(7, "nope").error)
        assertEquals(NOT_FOUND, core.remove(5, "office").error)
        assertEquals(NOT_FOUND, core.update(7, fields(id = "nope")).error)
        assertEquals(NOT_ALLOWED, core.remove(9, "office").error)

        // With a changed certificate, the app can no longer remove or update its tunnel, and mine
        // lists nothing.
        host.certs[work] = setOf("ff99")
        assertEquals(NOT_OWNER, core.remove(7, "office").error)
        assertEquals(NOT_OWNER, core.update(7, fields()).error)
        assertEquals(emptyList(), core.mine(7))
        host.certs[work] = setOf("ab12")

        // Removing with a padded id still matches, and it cancels the open widening question.
        val open = core.update(7, fields(listOf("100.88.0.0/16"))).token
        assertEquals("removed", core.remove(7, " office ").state)
        assertEquals(EXPIRED, core.approve(open).error)
    }

    @Test
    fun limitsStopNewTunnels() {
        val core = core()
        // The work app holds 8 tunnels after the puts: it may still update one, but it may not add
        // a new one or approve an earlier question.
        host.zalvo = true
        core.added(7, fields())
        val asked = core.add(7, fields(id = "b")).token
        repeat(7) { core.store.put(tunnel("t$it")) }
        assertEquals("updated", core.add(7, fields()).state)
        assertEquals(LIMIT, core.add(7, fields(id = "new")).error)
        assertEquals(LIMIT, core.approve(asked).error)
        // Sixteen tunnels are stored across packages, so even app 5, which has none, hits LIMIT.
        repeat(8) { core.store.put(tunnel("u", "com.x$it", "100.${100 + it}.0.0/24")) }
        assertEquals(LIMIT, core.add(5, fields(listOf("100.99.0.0/24"))).error)
    }

    @Test
    fun statusFollowsPermissionErrorAndHandshakeAge() {
        val t = tunnel("office")
        // At now 1000, lacking permission gives off with vpn_not_allowed and zeros. A non-blank
        // error gives off but keeps the handshake and rx. A blank error is ignored.
        val s = NetStat("x", handshake = 850, rx = 5, tx = 6)
        fun of(st: NetStat?, ok: Boolean = true) = TunnelStatus.of(t, st, 1000, ok).let { listOf(it.state, it.error, it.lastHandshake, it.rx) }
        assertEquals(listOf("off", "vpn_not_allowed", 0L, 0L), of(s, false))
        assertEquals(listOf("off", null, 0L, 0L), of(null))
        assertEquals(listOf("off", "down", 850L, 5L), of(s.copy(error = "down")))
        assertEquals(listOf("connected", null, 850L, 5L), of(s.copy(error = " ")))
        // A handshake 150 old counts as connected; one 200 old, or none at all (0), counts as
        // connecting.
        assertEquals("connecting", of(s.copy(handshake = 800))[0])
        assertEquals("connecting", TunnelStatus.of(t, s.copy(handshake = 0), 100, true).state)
    }

    @Test
    fun specRoutesTheDnsServerIntoTheTunnelUnderAStableNetId() {
        // A DNS server outside the ranges gets a /32 route added to the peer. One inside the
        // ranges adds nothing. A server with no domains yields no DNS spec and no extra route.
        val s = tunnel("office", dns = "10.9.0.53", domains = listOf("corp.example")).spec()
        assertEquals(listOf("100.88.0.0/24", "10.9.0.53/32"), s.peers.single().allowedIps)
        assertEquals(NetDnsSpec(listOf("10.9.0.53"), listOf("corp.example")), s.dns)
        assertEquals(listOf("100.88.0.0/24"), tunnel("office", dns = "100.88.0.53", domains = listOf("corp.example")).spec().peers.single().allowedIps)
        val plain = tunnel("office", dns = "10.9.0.53").spec()
        assertNull(plain.dns)
        assertEquals(listOf("100.88.0.0/24"), plain.peers.single().allowedIps)

        // The net id depends on both package and tunnel id, and stays the same across calls.
        assertEquals(s.id, ExternalTunnel.netIdOf(work, "office"))
        assertEquals("ext-6f8a8a374ced", s.id)
        assertNotEquals(s.id, ExternalTunnel.netIdOf(work, "office2"))
        assertNotEquals(s.id, ExternalTunnel.netIdOf("com.example.other", "office"))
    }
}
