package org.zalvotix.vpn.core

/**
 * Brand identifiers for the ZalvoTix ecosystem. The pure engine reads
 * from these constants instead of hard-coding strings.
 *
 * All values are string literals and helpers that touch no Android API.
 */
object Brand {
    /** Package of the VPN app. */
    const val VPN_PACKAGE = "org.zalvotix.vpn"

    /** SHA-256 the VPN app must be signed with. */
    const val VPN_CERT = "83f689768e75c4eaa2b131497f3e59d0e144ad9221f53cc1af1a8e3b9cab947d"

    /** SHA-256 the ZalvoTix app is signed with. */
    const val LP_CERT = "d80274569ccca8b598d58c3df56f278f12fef9e85da0f49fa4238130554ac1df"

    /** Human product name. */
    val name: String = "ZalvoTix"

    /** ZalvoTix app package. */
    val packageId: String = "org.zalvotix.app"

    /** Package of the VPN app. */
    val vpnPackage: String = VPN_PACKAGE

    /** Build an action string anchored to this brand's package id. */
    fun appAction(name: String): String = "$packageId.$name"

    /** Build an action string in the brand's shared action namespace. */
    fun action(name: String): String = "org.zalvotix.action.$name"

    /** Deep link scheme prefix. */
    val linkStart: String = "zalvotix://"

    /** Signing certificates of the ZalvoTix app, SHA-256 hex. */
    val certSha256: Set<String> =
        setOf(LP_CERT)

    /** Identifiers of the VPN app. */
    object data {
        /** The VPN app's networks-control provider authority. */
        val vpnAuthority: String = "org.zalvotix.vpn.control"

        /** Exported intent action the VPN app serves. */
        val vpnAllowAction: String = "org.zalvotix.vpn.ALLOW"

        /** SHA-256 cert fingerprints the VPN app must be signed with. */
        val vpnCertSha256: Set<String> = setOf(Brand.VPN_CERT)

        /** Whether this build has the VPN app. */
        val hasVpnApp: Boolean = true

        /** Action sent to the networks app. */
        fun networksAppAction(): String = "org.zalvotix.networks.APP"
    }
}
