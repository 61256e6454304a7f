package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * One linked net: its id, title and [NetSpec].
 */
@Serializable
data class LinkedNet(val id: String, val title: String, val spec: NetSpec)
