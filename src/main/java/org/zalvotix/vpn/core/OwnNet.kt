package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** A WireGuard config of the phone's own: its id, title, the file's text, and its Mullvad link if it is one. */
@Serializable
data class OwnNet(
    val id: String,
    val title: String,
    val conf: String,
    val mullvad: MullvadLink? = null,
)
