package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

// Mullvad account, registered device and the selected relay, with per-link options.
@Serializable
data class MullvadLink(
    val account: String,
    val deviceId: String,
    val deviceName: String,
    val hostname: String,
    val countryCode: String,
    val country: String,
    val city: String,
    val fastest: Boolean = true,
    val block: List<String> = emptyList(),
    val opts: MullvadOpts = MullvadOpts())
