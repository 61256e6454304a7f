/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.vpn): what the platform says of a caller.
 */
package org.zalvotix.admin.vpn

/** The packages a uid wears and the signing certificates (SHA-256 hex) of a package's install. */
interface CallerFacts {
    fun packagesForUid(uid: Int): List<String>

    fun certsOf(pkg: String): Set<String>
}
