/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.vpn): who may use the VPN, and the allow list's edits.
 */
package org.zalvotix.admin.vpn

/**
 * The rule of the edition door: the stock app, signed as it should be, is let in; an app on the
 * allow list with the certificate it was allowed with is let in; a caller that can't be named as
 * one package with a certificate, or that wears the stock package with another certificate, is
 * refused; anyone else is unknown, to be asked about.
 */
object EditionAccess {
    /** The answer for one caller. */
    sealed class Verdict {
        object Stock : Verdict()
        class Allowed(val app: AllowedApp) : Verdict()
        object Refused : Verdict()
        class Unknown(val who: Candidate, val ask: Boolean) : Verdict()
    }

    fun phone(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        allowed: List<AllowedApp>,
        target: EditionWire.Target,
        stockPackage: String,
        stockFingerprint: String,
        labelOf: (String) -> String?,
    ): Verdict {
        val pkgs = facts.packagesForUid(uid)
        // One package for the uid, and the one the caller names, or nothing can be told apart.
        val pkg = pkgs.singleOrNull() ?: return Verdict.Refused
        if (callingPackage != null && callingPackage != pkg) return Verdict.Refused
        val certs = facts.certsOf(pkg).map { it.lowercase() }.sorted()
        if (certs.isEmpty()) return Verdict.Refused
        if (pkg == stockPackage) {
            return if (stockFingerprint.lowercase() in certs) Verdict.Stock else Verdict.Refused
        }
        allowed.firstOrNull { it.key == pkg && it.fingerprint.lowercase() in certs }
            ?.let { return Verdict.Allowed(it) }
        val name = labelOf(pkg) ?: target.name?.trim()?.takeIf { it.isNotEmpty() } ?: pkg
        return Verdict.Unknown(Candidate(pkg, name, certs.first()), target.ask)
    }

    /** The list with [c] allowed at [now], replacing an earlier entry for the same package. */
    fun allow(list: List<AllowedApp>, c: Candidate, now: Long): List<AllowedApp> =
        list.filterNot { it.key == c.key } + AllowedApp(c.key, c.name, c.fingerprint.lowercase(), now)

    /** The list without the app whose package is [key]. */
    fun remove(list: List<AllowedApp>, key: String): List<AllowedApp> = list.filterNot { it.key == key }

    /** A fingerprint shortened for a person to compare: its first and last 4 hex digits. */
    fun shortFingerprint(fp: String): String =
        if (fp.length <= 12) fp.uppercase() else "${fp.take(4)}…${fp.takeLast(4)}".uppercase()
}
