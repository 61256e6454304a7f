/*
 * Formats byte counts for a person.
 */
package org.zalvotix.vpn.core

import java.util.Locale

/** Short texts for a net's numbers. */
object NetFormat {
    /** Bytes in the largest unit of 1024 that keeps the number at 1 or more: "512 B", "1.5 KB", "2.0 MB". */
    fun bytes(n: Long): String {
        if (n < 1024) return "${n.coerceAtLeast(0)} B"
        var v = n.toDouble()
        var unit = 0
        // From 1023.95 up the number would print as "1024.0", so that is already the next unit.
        while (v >= 1023.95 && unit < UNITS.size - 1) {
            v /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", v, UNITS[unit])
    }

    private val UNITS = listOf("B", "KB", "MB", "GB", "TB")
}
