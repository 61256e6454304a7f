package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * Vincoli di rete del device. Di default (on = tutti i tipi) nessun vincolo ha effetto.
 */
@Serializable
data class NetRule(
    // Connessioni ammesse: whitelist di LinkType. Vuota = nessuna ammessa.
    val on: List<String> = LinkType.values().map { it.name },
    // Wi-Fi esclusi per SSID case-insensitive, prevalgono sul tipo.
    val wifiNever: List<String> = emptyList()
)
