package org.zalvotix.vpn.core

/*
 * A Mullvad relay: where it is, how to reach it, and whether Mullvad
 * owns it.
 */
class MullvadRelay(
    val hostname: String,
    val country: String,
    val city: String,
    val ip: String,
    val publicKey: String,
    val owned: Boolean,
)
