/*
 * Decides whether a calling uid can be named as a single package with one certificate, and whether
 * a package still owns a tunnel. identify reduces the cert set to one lowercase value, and owns
 * compares a tunnel's stored owner against certs read fresh, ignoring case.
 */
package org.zalvotix.vpn.core

/**
 * Identity checks for callers. Pure functions, so they run under plain JUnit.
 */
object TunnelOwner {

    /** Result of trying to name a caller. */
    sealed class Who {
        /**
         * cert holds only the lowest of the lowercased certs in sort order, not the whole set.
         */
        class Ok(val pkg: String, val cert: String) : Who()
        object Refused : Who()
    }

    /**
     * Trust only a uid mapping to exactly one package; shared UIDs are refused.
     *
     * Certs are lowercased and sorted so the caller has a deterministic,
     * comparable identity.
     */
    fun identify(uid: Int, owners: List<String>, certsOf: (String) -> Set<String>): Who {
        // An empty list means no package for the uid and a longer one means a shared uid; both are
        // refused.
        if (owners.size != 1) return Who.Refused
        val certs = certsOf(owners[0]).map { it.lowercase() }.sorted()
        // A package with no certs cannot be pinned to an identity.
        if (certs.isEmpty()) return Who.Refused
        // The first of the sorted certs stands for the caller.
        return Who.Ok(owners[0], certs.first())
    }

    /** [currentCerts] is the package's certs as read just now. */
    fun owns(t: ExternalTunnel, pkg: String, currentCerts: Set<String>): Boolean =
        t.ownerPackage == pkg && currentCerts.any { it.equals(t.ownerCert, true) }
}
