/*
 * One peer of a net: its key, where it is and what goes to it.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** A WireGuard peer; [keepalive] is in seconds, 0 for none. */
@Serializable
data class NetPeerSpec(
    val publicKey: String,
    val presharedKey: String? = null,
    val endpoint: String? = null,
    val allowedIps: List<String> = emptyList(),
    val keepalive: Int = 0,
)
