package org.zalvotix.vpn.core

/** A Mullvad relay as a peer: its key, host:port, this device's tunnel addresses, and a label. */
class MullvadPeer(
    val publicKey: String,
    val endpoint: String,
    val ipv4: String,
    val ipv6: String?,
    val label: String,
)
