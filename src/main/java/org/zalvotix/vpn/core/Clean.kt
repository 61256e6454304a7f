package org.zalvotix.vpn.core

/** The fields of a tunnel request once [TunnelChecks.validate] has checked and tidied them. */
class Clean(
    val id: String,
    val name: String,
    val icon: String,
    val address: String,
    val privateKey: String,
    val serverPublicKey: String,
    val presharedKey: String?,
    val endpoint: String,
    val allowedIps: List<String>,
    val keepalive: Int,
    val mtu: Int?,
    val dnsServer: String?,
    val dnsDomains: List<String>,
)
