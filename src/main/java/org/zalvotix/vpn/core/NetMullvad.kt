/*
 * Mullvad's extras on a net, as the engine applies them.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** The entry hop, quantum-resistant keys, DAITA, and a fixed or automatic obfuscation. */
@Serializable
data class NetMullvad(
    val entry: NetHop? = null,
    val quantum: Boolean = false,
    val daita: Boolean = false,
    val fixedObfs: NetObfs? = null,
    val autoObfs: List<NetObfs> = emptyList(),
)
