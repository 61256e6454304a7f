package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** A picked relay, ready to connect to. */
@Serializable
data class MvPicked(
    val hostname: String,
    val countryCode: String,
    val country: String,
    val city: String,
    val publicKey: String,
    val ip: String,
    val port: Int = 51820
) {
    /** "Country, City". */
    val label: String get() = "$country, $city"
}
