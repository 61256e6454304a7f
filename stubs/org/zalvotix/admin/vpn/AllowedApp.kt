/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.vpn): an app on the allow list, and one asked about.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** An app the person let use the VPN: its package ([key]), label and signing certificate, and when. */
@Serializable
data class AllowedApp(
    val key: String,
    val name: String,
    val fingerprint: String,
    val allowedAt: Long,
)

/** An app that asked to use the VPN and is not on the list yet. */
@Serializable
data class Candidate(
    val key: String,
    val name: String,
    val fingerprint: String,
)
