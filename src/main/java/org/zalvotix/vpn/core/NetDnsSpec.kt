/*
 * The DNS a net brings: its servers, the domains they answer, and whether lookups are pinned to it.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * DNS for a net. With [domains], only names under them are looked up through [servers];
 * [pinVia] sends every lookup through the net.
 */
@Serializable
data class NetDnsSpec(
    val servers: List<String>,
    val domains: List<String> = emptyList(),
    val pinVia: Boolean = false,
)
