package org.zalvotix.vpn.core

/**
 * Times how long each relay takes to answer.
 */
interface MvProbe {
    /** Round-trip milliseconds for each relay. Missing means no reply. */
    fun rtts(relays: List<MvRelay>): Map<String, Long>
}
