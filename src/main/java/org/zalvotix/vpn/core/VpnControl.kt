/*
 * Shared names for the control channel between the two apps: packages, the authority, actions,
 * method names, bundle keys, an error code and signing fingerprints.
 */
package org.zalvotix.vpn.core

object VpnControl {

    /**
     * These are computed getters, so each read goes back to Brand.
     */
    val VPN_PKG: String get() = Brand.vpnPackage
    val LP_PKG: String get() = Brand.packageId

    const val VERSION = 1

    val AUTHORITY: String get() = Brand.data.vpnAuthority
    val ACTION_ALLOW: String get() = Brand.data.vpnAllowAction
    /**
     * Built from the VPN package, so package a.b gives a.b.ALLOW_APP.
     */
    val ACTION_ALLOW_APP: String get() = "$VPN_PKG.ALLOW_APP"

    const val M_HELLO = "hello"
    const val M_APPLY = "apply"
    const val M_STATUS = "status"
    const val M_PREPARE = "prepare"
    const val M_WHERE = "where"

    const val KEY_JSON = "json"
    const val KEY_TOKEN = "token"

    const val E_NOT_ALLOWED = "not-allowed"

    /**
     * Only the first configured fingerprint is used.
     */
    val LP_CERT: String get() = Brand.certSha256.firstOrNull().orEmpty()
    val VPN_CERT: String get() = Brand.data.vpnCertSha256.firstOrNull().orEmpty()
}
