/*
 * Supplies a verifier with the packages sharing a uid and the cert SHA-256s of a package's
 * install.
 */
package org.zalvotix.vpn.core

/**
 * What the verifier trusts about a caller:
 * packagesForUid(uid) = the packages that uid wears, certsOf(pkg) =
 * the cert SHA-256s of its current install.
 */
interface CallerFacts {
    fun packagesForUid(uid: Int): List<String>

    fun certsOf(pkg: String): Set<String>
}
