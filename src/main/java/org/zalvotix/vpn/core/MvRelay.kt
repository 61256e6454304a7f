package org.zalvotix.vpn.core

/** A single WireGuard relay. */
class MvRelay(
    val hostname: String,
    val countryCode: String,
    val country: String,
    val city: String,
    val ip: String,
    val publicKey: String,
    val owned: Boolean,
    val daita: Boolean = false,

    /** Shadowsocks addresses on this relay. */
    val ssAddrs: List<String> = emptyList()
)
