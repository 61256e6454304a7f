/*
 * Turns a second count into a short duration phrase of at most two units for a connected row.
 */
package org.zalvotix.vpn.core

/** "connected for" as words. */
object VpnUptime {
    fun words(secs: Long): String {
        val s = secs.coerceAtLeast(0)
        // For example, 90061 s gives 1 d 1 h, and a negative count reads 0 s.
        val d = s / 86400; val h = s % 86400 / 3600; val m = s % 3600 / 60
        return when {
            d > 0 -> "$d d $h h"
            h > 0 -> "$h h $m m"
            m > 0 -> "$m m"
            else -> "$s s"
        }
    }

    /** Phrases it for a row. */
    fun connectedFor(secs: Long): String = words(secs)
}
