package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * The full input of an apply: what the consumer asks for.
 *
 * - [nets] are the virtual devices to create.
 * - [upstream] is the VPN interfaces to NAT out.
 * - [info] is each net's identity, keyed by name.
 * - [on] is which networks should be ON now.
 */
@Serializable
data class ApplyRequest(
    val v: Int = 1,
    val nets: List<NetSpec> = emptyList(),
    val upstream: List<String> = emptyList(),
    val info: Map<String, NetInfo> = emptyMap(),
    val on: List<String> = emptyList(),
)
