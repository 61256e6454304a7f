/*
 * One net as the engine runs it: keys, addresses, peers and the extras the engine applies.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * A WireGuard net for the engine. [killSwitch] keeps traffic from leaving outside the net while it
 * is down; [mullvad] carries Mullvad's extras; [serverId] ties a linked net to its server.
 */
@Serializable
data class NetSpec(
    val id: String,
    val privateKey: String,
    val addresses: List<String>,
    val peers: List<NetPeerSpec>,
    val mtu: Int? = null,
    val dns: NetDnsSpec? = null,
    val killSwitch: Boolean = false,
    val mullvad: NetMullvad? = null,
    val serverId: String? = null,
)
