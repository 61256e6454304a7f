/*
 * Maps whether status is being watched to a poll interval of 3 s or 60 s, and allows subscribing
 * once the caller's tunnel list is known, even if it is empty.
 */
package org.zalvotix.vpn.core

/**
 * Pacing for pulling status: fast while someone is looking, slow otherwise.
 */
object TunnelPolling {
    const val INTERACTIVE_MS: Long = 3_000
    const val IDLE_MS: Long = 60_000

    fun intervalMs(interactive: Boolean): Long =
        if (interactive) INTERACTIVE_MS else IDLE_MS

    /** Subscribing is allowed only when the caller's tunnel list is known. */
    fun maySubscribe(mine: List<ExternalTunnel>?): Boolean = mine != null
}
