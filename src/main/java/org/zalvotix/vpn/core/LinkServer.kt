package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** A server that ZalvoTix links: its local id, its title and, once paired, its server id. */
@Serializable
data class LinkServer(val id: String, val title: String = "", val serverId: String? = null)
