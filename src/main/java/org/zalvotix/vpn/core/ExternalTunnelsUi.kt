/*
 * Maps a tunnel's icon hint and manager state to an icon, a dot color and a label, and draws a
 * bottom sheet that asks the owner whether to let an app add or change a private network. The
 * sheet keeps no state of its own: the caller passes busy, error and the two callbacks, and the
 * sheet recomposes as they change. Both places that show an app's icon load it through
 * OwnerIcons.load, remembered per package. A null result falls back to a vector badge.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.PillStyle

/** The icon for a tunnel, picked by its icon hint; unknown hints get the shield. */
fun tunnelIcon(hint: String): ImageVector = when (hint) {
    "server" -> LpIcons.server
    "key" -> LpIcons.key
    "home" -> LpIcons.home
    "cloud" -> LpIcons.cloud
    "globe" -> LpIcons.globe
    "phone" -> LpIcons.phone
    "staff" -> LpIcons.users
    "users" -> LpIcons.users
    else -> LpIcons.shield
}

/** The owning app's icon (remembered per package) as a round badge, falling back to the
 *  tunnel's hint icon when it can't be loaded. */
@Composable
private fun OwnerBadge(pkg: String, hint: String) {
    // Because remember is keyed on pkg, the icon loads once for this spot in the composition and
    // loads again only when pkg changes. A null bitmap picks the badge below.
    val bmp = remember(pkg) { OwnerIcons.load(pkg) }
    if (bmp != null) {
        Image(
            bmp, null,
            modifier = Modifier.size(40.dp).clip(CircleShape),
        )
    } else {
        IconBadge(tunnelIcon(hint), Lp.cyan, 40.dp)
    }
}

/** The dot color for a tunnel manager state. */
private fun stateTint(s: String): Color = when (s) {
    TunnelStatus.CONNECTED -> Lp.green
    TunnelStatus.CONNECTING -> Lp.amber
    else -> Lp.faint
}

/**
 * The error is checked before the state, so "vpn_not_allowed" wins even when state is "connected".
 * Any other error falls through to the state. Any state other than the two named, such as
 * "disconnected", reads "Off".
 */
private fun stateLabel(s: TunnelStatus): String = when {
    s.error == "vpn_not_allowed" -> "VPN not allowed"
    s.state == TunnelStatus.CONNECTED -> "Connected"
    s.state == TunnelStatus.CONNECTING -> "Connecting"
    else -> "Off"
}

/** Asks the owner whether to let an app add or change a private network, listing the
 *  address ranges that go through it and the domain names looked up inside it. */
@Composable
fun TunnelApproveSheet(
    app: String, pkg: String, tunnel: String, update: Boolean,
    ranges: List<String>, domains: List<String>,
    busy: Boolean, error: String?, onAllow: () -> Unit, onDeny: () -> Unit,
) {
    // A semi-transparent black scrim covers the whole screen, and the card is placed at its bottom
    // center.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.BottomCenter) {
        // widthIn caps the sheet at 560dp on wide screens, and navigationBarsPadding keeps it
        // above the system navigation bar.
        Column(
            Modifier.widthIn(max = 560.dp)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
        ) {
            LpCard {
                // Scroll rather than clip, so the buttons stay reachable on short screens.
                Column(
                    Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Same keyed load as OwnerBadge, but at 36dp. With no hint available here,
                        // the fallback is always the shield.
                        val bmp = remember(pkg) { OwnerIcons.load(pkg) }
                        if (bmp != null) {
                            Image(
                                bmp, null,
                                modifier = Modifier.size(36.dp)
                                    .clip(CircleShape),
                            )
                        } else {
                            IconBadge(LpIcons.shield, Lp.cyan, 36.dp)
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the title column the width left over after the icon and
                        // spacer.
                        Column(Modifier.weight(1f)) {
                            // The update flag chooses both this title and the wording of the
                            // message below.
                            OneLine(if (update) "Change a private network" else "Add a private network",
                                MaterialTheme.typography.titleMedium)
                            OneLine(pkg, MaterialTheme.typography.bodySmall, Lp.faint)
                        }
                    }
                    Text(
                        if (update) "$app wants to change its private network: $tunnel. It would reach " +
                            "more than you allowed before. Allow?"
                        else "$app wants to add a private network: $tunnel. Allow?",
                        style = MaterialTheme.typography.bodyMedium, color = Lp.ink,
                    )
                    Text("What changes", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                    Column {
                        buildList<Pair<ImageVector, String>> {
                            add(LpIcons.shield to "Only traffic to this network's addresses " +
                                "(${ranges.joinToString(", ")}) goes through it. Everything else " +
                                "uses your normal connection.")
                            // The domain row is added only for a non-empty list, so the lock row
                            // lands at index 1 or 2.
                            if (domains.isNotEmpty()) {
                                add(LpIcons.globe to "Names ending in ${domains.joinToString(", ")} " +
                                    "are looked up inside it. All other lookups stay as they are.")
                            }
                            add(LpIcons.lock to "$app can change or remove it. You can remove it on " +
                                "the Networks page at any time.")
                        }.forEachIndexed { i, (ic, line) ->
                            EntryBox(first = i == 0) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(ic, null, tint = Lp.faint, modifier = Modifier.size(18.dp))
                                    Spacer(Modifier.width(10.dp))
                                    Text(line, style = MaterialTheme.typography.bodySmall, color = Lp.ink)
                                }
                            }
                        }
                    }
                    // A null error shows nothing. Any non-null text, empty included, shows in red
                    // with the warning icon.
                    if (error != null) {
                        NoteLine(error, Lp.red, LpIcons.warn)
                    }
                    // Both buttons are disabled while busy, so neither onAllow nor onDeny can fire
                    // again until the caller clears busy. The Allow label switches to "Allowing…"
                    // at the same time.
                    ButtonRow(listOf(
                        Btn(if (busy) "Allowing\u2026" else "Allow",
                            LpIcons.check, PillStyle.POSITIVE, enabled = !busy, onClick = onAllow),
                        Btn("Don't allow", LpIcons.x, PillStyle.OUTLINED,
                            enabled = !busy, onClick = onDeny),
                    ))
                }
            }
        }
    }
}
