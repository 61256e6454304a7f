package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * The device's network limits. By default (on = every type) no limit takes effect.
 */
@Serializable
data class NetRule(
    // Allowed links: a whitelist of LinkType. Empty = none allowed.
    val on: List<String> = LinkType.values().map { it.name },
    // Wi-Fi networks excluded by SSID, case-insensitive; they win over the type.
    val wifiNever: List<String> = emptyList()
)
