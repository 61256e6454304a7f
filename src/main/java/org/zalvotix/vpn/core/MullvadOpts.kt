package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts missing keys; active() ignores multihop,
 * entryCountry, entryHost, directOnly, obfs and smart.
 */
@Serializable
data class MullvadOpts(
    val multihop: Boolean = false,
    val entryCountry: String? = null,
    val entryHost: String? = null,
    val quantum: Boolean = false,
    val daita: Boolean = false,
    val directOnly: Boolean = false,
    val obfs: String = "off",
    val entry: MvPicked? = null,
    val smart: Boolean = false,
    val fixedObfs: NetObfs? = null,
    val autoObfs: List<NetObfs> = emptyList()
) {
    /** True when a picked entry, quantum, DAITA or any obfuscation setting is in use. */
    fun active(): Boolean =
        entry != null || quantum || daita || fixedObfs != null || autoObfs.isNotEmpty()
}
