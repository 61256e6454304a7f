package org.zalvotix.vpn.core

/** A registered device on the account. */
class MvDevice(
    val id: String,
    val name: String,
    val pubkey: String,
    val ipv4: String,
    val ipv6: String?,
    val created: String?
)
