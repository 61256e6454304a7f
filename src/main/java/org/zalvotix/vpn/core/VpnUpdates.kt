/*
 * Shares one updater handle between the host, which sets it, and the update strip, which reads it.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.update.UpdateWatcher

/** The host's handle on the updater, for the update strip.

    Null until the host hands it over. The strip renders nothing while it is
    null. */
object VpnUpdates {
    @Volatile var watcher: UpdateWatcher? = null
}
