package org.zalvotix.vpn.core

import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate

/**
 * Abstraction over where the allowlist lives. Only [allow] and [remove]
 * mutate it.
 */
interface AllowedStore {
    /** Every allowed app. */
    fun all(): List<AllowedApp>

    /** Record [c] as allowed at [now]. */
    fun allow(c: Candidate, now: Long)

    /** Forget the app with [key]. */
    fun remove(key: String)
}
