/*
 * A net's identity as the app hands it over with an apply.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.Serializable

/** What a net is called and what kind it is ("server", "backup", …). */
@Serializable
data class NetInfo(
    val title: String = "",
    val kind: String = "",
)
