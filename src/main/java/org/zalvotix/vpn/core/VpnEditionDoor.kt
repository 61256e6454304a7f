/*
 * Decides whether a calling app may use the VPN and handles approval questions about unknown
 * callers. check parses the argument and asks EditionAccess for a verdict against the stored allow
 * list and the stock package and fingerprint. Stock or allowed callers get Open, and everyone else
 * gets Closed. An unknown caller may get a pending question, and its token comes back in the
 * reply. question, allow and notNow then act on that token.
 */
package org.zalvotix.vpn.core

import java.util.Locale
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess
import org.zalvotix.admin.vpn.EditionWire
import org.zalvotix.admin.vpn.PendingAllows
import org.zalvotix.admin.vpn.CallerFacts as AdminCallerFacts

class VpnEditionDoor(
    private val store: AllowedStore,
    val pending: PendingAllows,
    private val stockPkg: String,
    private val stockCert: String,
) {

    /**
     * Passes both lookups through unchanged so EditionAccess can use this package's CallerFacts.
     */
    private class Bridge(val f: CallerFacts) : AdminCallerFacts {
        override fun packagesForUid(uid: Int): List<String> = f.packagesForUid(uid)
        override fun certsOf(pkg: String): Set<String> = f.certsOf(pkg)
    }

    fun check(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        arg: String?,
        labelOf: (String) -> String? = { null },
    ): VpnDoor {
        val info = EditionWire.parse(arg)

        when (
            val v = EditionAccess.phone(
                callingPackage = callingPackage,
                uid = uid,
                facts = Bridge(facts),
                allowed = store.all(),
                target = info,
                stockPackage = stockPkg,
                stockFingerprint = stockCert,
                labelOf = labelOf,
            )
        ) {
            EditionAccess.Verdict.Stock,
            is EditionAccess.Verdict.Allowed -> return VpnDoor.Open

            EditionAccess.Verdict.Refused -> return VpnDoor.Closed(ControlReply(ok = false, error = "refused"))

            is EditionAccess.Verdict.Unknown -> {
                // A pending question is opened only when the verdict asks for one; its token comes
                // back in allowToken, and otherwise that field is null.
                val q = if (v.ask) pending.open(v.who) else null
                return VpnDoor.Closed(
                    ControlReply(ok = false, error = "not-allowed", allowToken = q)
                )
            }
        }
    }

    fun question(token: String?): Candidate? = pending.peek(token)

    fun allow(token: String?, facts: CallerFacts, now: Long): Boolean {
        val c = pending.accept(token) ?: return false
        // Only allow if the app's current signing certs still include the asked-about fingerprint.
        val live = facts.certsOf(c.key).map { it.lowercase(Locale.ROOT) }
        if (c.fingerprint.lowercase(Locale.ROOT) !in live) return false
        store.allow(c, now)
        return true
    }

    fun notNow(token: String?) {
        pending.decline(token)
    }
}
