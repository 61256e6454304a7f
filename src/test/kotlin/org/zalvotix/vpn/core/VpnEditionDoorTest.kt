/*
 * Tests VpnEditionDoor, which decides whether a calling app may use the VPN. The expected package
 * with its expected certificate gets Open. Other callers get a Closed reply, and for an unknown
 * app that reply carries a token for a question the person answers with allow or notNow. Facts is
 * an in-memory CallerFacts that maps uids to packages and packages to certificate sets, and tests
 * edit it to model odd callers. VpnLink.allowCaller and isZalvoTix apply the same
 * package-and-certificate rule.
 */
package org.zalvotix.vpn.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.PendingAllows

class VpnEditionDoorTest {
    private class Facts : CallerFacts {
        /**
         * uid 1 is LP_PKG, uid 2 is APP and uid 3 is VPN_PKG; tests add uid 4 with no package and
         * uid 5 with two packages.
         */
        val uids = mutableMapOf(1 to listOf(VpnControl.LP_PKG), 2 to listOf(APP), 3 to listOf(VpnControl.VPN_PKG))
        val certs = mutableMapOf(VpnControl.LP_PKG to setOf(VpnControl.LP_CERT), APP to setOf("AB12"), VpnControl.VPN_PKG to setOf(VpnControl.VPN_CERT))
        override fun packagesForUid(uid: Int) = uids[uid].orEmpty()
        override fun certsOf(pkg: String) = certs[pkg].orEmpty()
    }

    private val store = MemoryAllowedStore()
    private val door = VpnEditionDoor(store, PendingAllows(), VpnControl.LP_PKG, VpnControl.LP_CERT)
    private val facts = Facts()

    private fun closed(d: VpnDoor) = assertIs<VpnDoor.Closed>(d).reply

    /**
     * Asks as APP from uid 2 and asserts a not-allowed reply that carries a question token.
     */
    private fun token(arg: String? = null, labelOf: (String) -> String? = { null }): String {
        val r = closed(door.check(APP, 2, facts, arg, labelOf))
        assertEquals("not-allowed", r.error)
        return assertNotNull(r.allowToken)
    }

    private fun assertRefused(d: VpnDoor) {
        val r = closed(d)
        assertFalse(r.ok)
        assertEquals("refused", r.error)
        assertNull(r.allowToken)
    }

    @Test
    fun unknownAppIsAskedAboutAllowedThenRemoved() {
        assertSame(VpnDoor.Open, door.check(VpnControl.LP_PKG, 1, facts, null))
        val t = token()
        assertEquals(APP, door.question(t)?.name)
        // Allow stores the app with its certificate lowercased ("AB12" becomes "ab12") and with
        // the value passed to allow, 42.
        assertTrue(door.allow(t, facts, 42))
        assertEquals(listOf(AllowedApp(APP, APP, "ab12", 42)), store.all())
        assertSame(VpnDoor.Open, door.check(APP, 2, facts, null))
        // Removing the stored entry makes the next check ask again.
        store.remove(APP)
        token()
    }

    @Test
    fun callerThatCannotBeToldApartIsRefused() {
        facts.uids[4] = emptyList()
        facts.uids[5] = listOf(APP, "org.example.twin")
        // With no package given, the uid must map to exactly one package; zero or two is refused
        // with no token.
        assertRefused(door.check(null, 4, facts, null))
        assertRefused(door.check(null, 5, facts, null))
        facts.certs[VpnControl.LP_PKG] = setOf("ff00")
        // LP_PKG is refused with a wrong certificate, and also when claimed from uid 2, whose
        // package is APP.
        assertRefused(door.check(VpnControl.LP_PKG, 1, facts, null))
        assertRefused(door.check(VpnControl.LP_PKG, 2, facts, null))
    }

    @Test
    fun argumentDecidesAskingAndName() {
        // With ask set to false, the reply is not-allowed but no question is opened.
        val r = closed(door.check(APP, 2, facts, """{"ask":false}"""))
        assertEquals("not-allowed", r.error)
        assertNull(r.allowToken)
        // The name from the argument is trimmed, but a label from labelOf takes precedence over
        // it.
        assertEquals("Notes", door.question(token("""{"name":" Notes "}"""))?.name)
        assertEquals("Label", door.question(token("""{"name":"Notes"}""") { "Label" })?.name)
    }

    @Test
    fun notNowDropsTheQuestion() {
        val t = token()
        // notNow drops the question, so allow on its token fails and nothing is stored.
        door.notNow(t)
        assertNull(door.question(t))
        assertFalse(door.allow(t, facts, 1))
        assertTrue(store.all().isEmpty())
    }

    @Test
    fun allowFailsWhenCertsChangedSinceTheQuestion() {
        val t = token()
        // The certificate changed after the question, so allow refuses.
        facts.certs[APP] = setOf("cd34")
        assertFalse(door.allow(t, facts, 1))
        assertTrue(store.all().isEmpty())
    }

    @Test
    fun linkChecksPackageAndCert() {
        // A null package is resolved from the uid, and the certificate comparison ignores case.
        assertTrue(VpnLink.allowCaller(null, 3, facts))
        facts.certs[VpnControl.VPN_PKG] = setOf(VpnControl.VPN_CERT.uppercase())
        assertTrue(VpnLink.allowCaller(VpnControl.VPN_PKG, 3, facts))
        // The stated package must belong to the uid, and the uid's package must be VPN_PKG.
        assertFalse(VpnLink.allowCaller(APP, 3, facts))
        assertFalse(VpnLink.allowCaller(null, 2, facts))
        facts.certs[VpnControl.VPN_PKG] = setOf("ff00")
        assertFalse(VpnLink.allowCaller(null, 3, facts))

        // The third argument gives the expected certificate, compared without case. A blank
        // certificate never matches, even against a blank expected one.
        assertTrue(VpnLink.isZalvoTix(VpnControl.LP_PKG, facts, VpnControl.LP_CERT.uppercase()))
        assertFalse(VpnLink.isZalvoTix(APP, facts))
        assertFalse(VpnLink.isZalvoTix(VpnControl.LP_PKG, facts, "ff00"))
        facts.certs[VpnControl.LP_PKG] = setOf(" ")
        assertFalse(VpnLink.isZalvoTix(VpnControl.LP_PKG, facts, " "))
    }

    private companion object {
        const val APP = "org.example.notes"
    }
}
