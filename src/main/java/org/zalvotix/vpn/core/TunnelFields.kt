package org.zalvotix.vpn.core

/**
 * Raw fields of one tunnel, every one of them optional.
 */
class TunnelFields(
    val id: String?,
    val name: String?,
    val icon: String?,
    val address: String?,
    val privateKey: String?,
    val serverPublicKey: String?,
    val presharedKey: String?,
    val endpoint: String?,
    val allowedIps: List<String>?,
    val keepalive: Int?,
    val mtu: Int?,
    val dnsServer: String?,
    val dnsDomains: List<String>?,
)
