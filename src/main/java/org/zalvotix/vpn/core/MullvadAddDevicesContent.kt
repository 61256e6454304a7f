/*
 * Shows each device held in the shared MullvadAddState as a row with its name, a subtitle and a
 * Remove button, and must be called inside a Column. Pressing Remove opens a confirmation dialog
 * for that row. Confirming passes the device id to state.removeThenAdd, and the buttons stay
 * disabled while state.busy is true.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.CardTitle

/**
 * Lists the devices on the Mullvad account, each with a Remove button. After a
 * confirmation the device is removed and this phone is added in its place.
 */
internal class MullvadAddDevicesContent(private val state: MullvadAddState) {
    @Composable
    fun ColumnScope.AddDevicesContent() {
        // Read on every composition, so the rows follow the current device list; an empty list
        // shows only the title card.
        val devices = state.devices

        CardTitle(
            LpIcons.phone,
            "Devices on your account",
            "Mullvad allows 5. Remove one you no longer use, and this phone takes its place.",
        )

        for (device in devices) {
            EntryBox {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBadge(LpIcons.phone, Lp.cyan, 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // Keeps the created text before its first 'T', or all of it if there is no
                        // 'T'; a null created falls back to the device's ipv4.
                        val sub =
                            device.created?.let { "Added ${it.substringBefore('T')}" }
                                ?: device.ipv4
                        OneLine(device.name, MaterialTheme.typography.bodyLarge)
                        OneLine(sub, MaterialTheme.typography.bodySmall, Lp.muted)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Keyed by device.id so that an open dialog belongs to that device, and the
                    // flag resets if a different device comes to occupy this position in the loop.
                    var ask by remember(device.id) { mutableStateOf(false) }
                    // Only sets the flag; nothing is removed until the dialog is confirmed.
                    PillButton(
                        "Remove",
                        LpIcons.x,
                        onClick = { ask = true },
                        style = PillStyle.DANGER,
                        enabled = !state.busy,
                    )
                    if (ask) {
                        ConfirmDialog(
                            title = "Remove ${device.name}?",
                            body =
                                "${device.name} is taken off your Mullvad account, so whatever uses it stops " +
                                    "connecting through Mullvad. This phone takes its place.",
                            confirmLabel = "Remove it",
                            onConfirm = {
                                ask = false
                                state.removeThenAdd(device.id)
                            },
                            onDismiss = { ask = false },
                        )
                    }
                }
            }
        }
    }
}
