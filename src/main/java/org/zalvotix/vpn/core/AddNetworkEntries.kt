/*
 * Serves as the composable body of a card for one add-group: a header whose icon depends on the
 * group's title, then one row per entry, with taps passed to pick.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/**
 * Renders one [AddGroup] inside a card: its icon+title header, then each entry.
 */
class AddNetworkEntries(private val g: AddGroup, private val pick: (AddWay) -> Unit) :
    @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(card: ColumnScope) {
        // The icon comes from an exact match on the title string, so any other title falls back to
        // the plus icon.
        CardTitle(
            when (g.title) {
                "VPN companies" -> LpIcons.globe
                "Your servers" -> LpIcons.server
                else -> LpIcons.plus
            },
            g.title,
        )
        // Only the row at index 0 gets first = true, and an empty entries list draws just the
        // header.
        g.entries.forEachIndexed { i, entry ->
            AddRow(entry, first = i == 0) { pick(entry.way) }
        }
    }
}
