/*
 * Wraps one row view as a composable chip-tray body that passes the tray scope and the row to
 * VpnRowChips.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

/** Renders a row's chips into the FlowRowScope of its chip tray. */
class VpnNetworkChips(private val r: VpnRowView) : @Composable (FlowRowScope) -> Unit {
    @Composable override fun invoke(tray: FlowRowScope) = tray.VpnRowChips(r)
}
