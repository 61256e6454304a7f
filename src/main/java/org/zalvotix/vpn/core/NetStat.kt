/*
 * What the engine reports of one running net.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/**
 * One net's state from the engine. [handshake] and [since] are epoch seconds (0 for none); [rx]
 * and [tx] are bytes; [features] names what runs of Mullvad's extras, and [daita] what DAITA did.
 */
@Serializable
data class NetStat(
    val id: String,
    val connecting: Boolean = false,
    val error: String? = null,
    val handshake: Long = 0,
    val since: Long = 0,
    val rx: Long = 0,
    val tx: Long = 0,
    val features: List<String> = emptyList(),
    val daita: DaitaStat? = null,
)
