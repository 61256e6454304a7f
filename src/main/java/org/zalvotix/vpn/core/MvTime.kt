package org.zalvotix.vpn.core

import java.time.OffsetDateTime

/** Mullvad's times. */
object MvTime {
    /** An ISO-8601 time with its offset ("2027-01-30T12:00:00+00:00") as epoch seconds, or null. */
    fun parse(text: String): Long? = runCatching { OffsetDateTime.parse(text.trim()).toEpochSecond() }.getOrNull()
}
