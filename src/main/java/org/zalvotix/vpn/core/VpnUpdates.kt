/*
 * Shares one updater handle between the host, which sets it, and the update strip, which reads it.
 * The strip shows an update banner across the top when the shared watcher holds an offer, starting
 * the watcher once and asking again whenever the window regains focus.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import org.zalvotix.admin.ui.UpdateBanner
import org.zalvotix.admin.update.UpdateWatcher

/** The host's handle on the updater, for the update strip.

    Null until the host hands it over. The strip renders nothing while it is
    null. */
object VpnUpdates {
    @Volatile var watcher: UpdateWatcher? = null
}

/** The update strip: the current offer, if any.
    Renders nothing while no watcher is set or no offer stands. */
@Composable
fun VpnUpdateStrip() {
    val watcher = VpnUpdates.watcher ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the watcher, so start runs once per handle and runs again only if the host swaps
    // the handle.
    LaunchedEffect(watcher) { watcher.start(scope) }
    // Re-ask whenever the window regains focus.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Losing focus also restarts this effect but does nothing; only a gain calls resumed.
    LaunchedEffect(focused) { if (focused) watcher.resumed(scope) }
    if (watcher.offer != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        UpdateBanner(watcher)
    }
}
