/*
 * A server that traffic goes in through before the net's own.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** An entry hop: its public key and host:port. */
@Serializable
data class NetHop(val publicKey: String, val endpoint: String)
