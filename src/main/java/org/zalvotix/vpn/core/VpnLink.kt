/*
 * Holds the constants and caller checks shared by both ends of the link between the VPN app and
 * ZalvoTix. The per-instance names are getters, so each read rebuilds them from Brand. Both
 * checks take their certificate facts from CallerFacts, and allowCaller hands its decision to
 * ControlCaller.
 */
package org.zalvotix.vpn.core

/**
 * The link contract between the VPN app and ZalvoTix: method names, the JSON key, the
 * per-instance action and authority names, and the caller checks.
 */
object VpnLink {
    /** Link authority, built per instance by [Brand]. */
    val AUTHORITY get() = Brand.appAction("vpnlink")
    const val VERSION = 1

    const val INSTALL_URL = "https://vpn-vendor.example/download/"

    const val M_SERVERS = "servers"

    const val M_ADD = "add"
    const val M_WHERE = "where"
    const val M_REMOVE = "remove"
    const val KEY_JSON = "json"

    /** Intent action for unlocking, built per instance by [Brand]. */
    val ACTION_UNLOCK get() = Brand.action("UNLOCK_FOR_VPN")

    /** The "add backup" link, built on the per-instance link start from [Brand]. */
    val ADD_BACKUP_URI get() = Brand.linkStart + "add-backup"

    /** Whether the caller is allowed, checked by [ControlCaller] against the VPN app's package and cert. */
    fun allowCaller(callingPackage: String?, uid: Int, facts: CallerFacts): Boolean =
        ControlCaller.allow(callingPackage, uid, facts, VpnControl.VPN_PKG, VpnControl.VPN_CERT)

    /**
     * True ZalvoTix = installed AS [VpnControl.LP_PKG] and signed by [cert] (compared
     * case-insensitively). A blank cert never matches.
     */
    fun isZalvoTix(installedAs: String?, facts: CallerFacts, cert: String = VpnControl.LP_CERT): Boolean {
        // Both the expected package name and a non-blank cert are required before any certificate
        // lookup happens.
        if (cert.isBlank() || installedAs != VpnControl.LP_PKG) return false
        // Matches if any cert reported for the ZalvoTix package equals cert once both are
        // lowercased, so hex letter case makes no difference.
        return facts.certsOf(VpnControl.LP_PKG).any { it.lowercase() == cert.lowercase() }
    }
}
