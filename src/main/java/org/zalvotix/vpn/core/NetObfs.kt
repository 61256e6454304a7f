/*
 * A way of hiding WireGuard traffic, and where to send it.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** An obfuscation: its [kind] ("shadowsocks" or "udp2tcp") and the host:port it goes to. */
@Serializable
data class NetObfs(val kind: String, val target: String)
