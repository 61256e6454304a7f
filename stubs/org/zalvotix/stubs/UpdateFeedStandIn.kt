/*
 * Stand-in for the update feed that the VPN app's updater reads: it holds the latest version
 * published, and nothing more.
 */
package org.zalvotix.stubs

import org.zalvotix.admin.update.UpdateOffer

/** The latest published version, read by the update watcher. */
class UpdateFeedStandIn {
    @Volatile private var latest: UpdateOffer? = null

    fun publish(version: String) {
        latest = UpdateOffer(version, "https://vpn-vendor.example/download/$version")
    }

    fun read(): UpdateOffer? = latest
}
