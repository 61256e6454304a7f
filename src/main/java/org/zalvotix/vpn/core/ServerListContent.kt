/*
 * Shows a fixed fastest-relay row followed by one row per relay in the state's servers. Every row
 * writes the state's hostname, where null means the fastest relay and a hostname means that relay.
 */
package org.zalvotix.vpn.core

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/**
 * The server view: the picked country's fastest relay, or one relay by hostname.
 */
class ServerListContent(private val state: MullvadAddState) {

    @Composable
    fun Content() = with(state) {
        CardTitle(LpIcons.server, "Server")

        // If no country matches the state's code, the name falls back to empty and the title reads
        // "Fastest in ".
        val name = countries.firstOrNull { it.code == country }?.name.orEmpty()
        PickRow(
            title = "Fastest in $name",
            sub = "Picked for you",
            selected = hostname == null,
            onClick = { hostname = null },
            icon = LpIcons.bolt,
        )

        // A relay row is selected when hostname equals its own, and tapping it replaces any
        // earlier choice.
        for (s in servers) {
            PickRow(
                title = s.hostname,
                sub = s.city,
                selected = hostname == s.hostname,
                onClick = { hostname = s.hostname },
                icon = LpIcons.server,
            )
        }
    }
}
