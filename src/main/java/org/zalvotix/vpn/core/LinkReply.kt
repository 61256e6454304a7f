package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** The answer over the link: the linked nets and their servers, or an error. */
@Serializable
data class LinkReply(
    val ok: Boolean = false,
    val error: String? = null,
    val nets: List<LinkedNet> = emptyList(),
    val servers: List<LinkServer> = emptyList(),
    val v: Int = VpnLink.VERSION,
)
