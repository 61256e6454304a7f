/*
 * A net's answer about what it carries.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * What a net carries: its private [network] ranges, its [own] addresses, the name [suffixes] and
 * single [names] it answers; [all] when everything goes through it, [known] once its server has
 * shared its names.
 */
@Serializable
data class NetCarries(
    val network: List<String> = emptyList(),
    val own: List<String> = emptyList(),
    val suffixes: List<String> = emptyList(),
    val names: List<String> = emptyList(),
    val all: Boolean = false,
    val known: Boolean = false,
)
