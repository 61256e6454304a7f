/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.vpn): the answer to a "where" call.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** Where this device is: the link type's name and the Wi-Fi name, each null when unknown. */
@Serializable
data class WhereReply(
    val type: String? = null,
    val ssid: String? = null,
)
