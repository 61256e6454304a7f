package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** A call over the link: one of [VpnLink]'s methods, with the net it names or carries. */
@Serializable
data class LinkRequest(
    val method: String,
    val id: String? = null,
    val net: LinkedNet? = null,
    val v: Int = VpnLink.VERSION,
)
