/*
 * Decides whether a caller of the control channel is the app it must be.
 */
package org.zalvotix.vpn.core

/** The control channel's caller check. */
object ControlCaller {
    /**
     * True when [uid] wears exactly one package, that package is [pkg] (and the one the caller
     * names, if it names one), and one of its certificates is [cert], compared without case.
     * A blank [cert] never matches.
     */
    fun allow(callingPackage: String?, uid: Int, facts: CallerFacts, pkg: String, cert: String): Boolean {
        if (cert.isBlank()) return false
        val owner = facts.packagesForUid(uid).singleOrNull() ?: return false
        if (owner != pkg || (callingPackage != null && callingPackage != pkg)) return false
        return facts.certsOf(pkg).any { it.equals(cert, ignoreCase = true) }
    }
}
