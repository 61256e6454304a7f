/*
 * Builds the message shown when another VPN app is running, and treats a start that ends almost at
 * once as refused by the system.
 */
package org.zalvotix.vpn.core

object VpnBlock {

    fun notice(app: String?, me: String = "ZalvoTix"): String {
        // A null or blank app name falls back to a generic label.
        val name = app?.trim()?.takeIf { it.isNotEmpty() } ?: "Another VPN app"
        return "$name is on (Android allows one at a time). If it's set to " +
            "Always-on, Android won't let $me start. Turn it off in VPN " +
            "settings, then try again."
    }

    const val QUICK_MS = 1000L

    // A start that ends within QUICK_MS counts as refused by the system.
    fun refusedBySystem(elapsedMs: Long): Boolean = elapsedMs in 0L until QUICK_MS
}
