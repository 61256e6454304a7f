/*
 * Declares the platform calls the tunnel core relies on: mapping a uid to packages, reading a
 * package's signing certs and label, listing ranges already in use, reading the time and reporting
 * state changes. Three members have defaults, so an implementation may leave them out.
 */
package org.zalvotix.vpn.core

/**
 * Platform services the tunnel logic needs but cannot provide itself.
 */
interface TunnelHost {
    /**
     * A list because one uid can map to several packages; TunnelOwner.identify accepts only a list
     * of exactly one.
     */
    fun packagesOf(uid: Int): List<String>
    fun certsOf(pkg: String): Set<String>
    fun labelOf(pkg: String): String

    /** Address ranges already in use. */
    fun ownRanges(): List<UsedRange>

    /** Current time, injected so tests can control it. */
    fun now(): Long

    /** Called when the tunnel state has changed. */
    fun changed()

    fun token(): String

    /** Whether [pkg] is ZalvoTix. False by default. */
    fun isZalvoTix(pkg: String): Boolean = false

    /** A diagnostic line. No-op by default. */
    fun quiet(text: String) {}

    /** Whether a tunnel may be brought up automatically. True by default. */
    fun autoReconnect(): Boolean = true
}
