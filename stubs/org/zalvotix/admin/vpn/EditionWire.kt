/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.vpn): the argument an edition sends with its call.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable
import org.zalvotix.admin.model.appJson

/** Reads the JSON argument of an edition's call to the VPN. */
object EditionWire {
    /** What the calling edition says of itself: its name, and whether the person may be asked now. */
    @Serializable
    data class Target(
        val name: String? = null,
        val ask: Boolean = true,
    )

    /** A missing or unreadable argument reads as a plain call: no name, asking allowed. */
    fun parse(arg: String?): Target =
        arg?.let { runCatching { appJson.decodeFromString(Target.serializer(), it) }.getOrNull() } ?: Target()
}
