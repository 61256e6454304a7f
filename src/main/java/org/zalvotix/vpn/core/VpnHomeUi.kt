/*
 * Renders the VPN home's network rows and the full-height pane of ways to add a network, using
 * Compose and the app's shared UI pieces. Each network row draws from one VpnRowView: a logo tile,
 * title, status line, connect switch, chips built by VpnHomeRows.chips, and an optional error.
 * Tapping a row calls open, while the switch reports its new value through onToggle. The add pane
 * asks AddNetwork.groups for its cards and passes the chosen entry's way to pick. NetLogoTile
 * serves both lists, so a logo change shows up in each.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.ui.AppIcons
import org.zalvotix.admin.ui.AppIconImage
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.ChipTray
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.Page
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.ProviderLogo
import org.zalvotix.admin.ui.ServerMark
import org.zalvotix.admin.ui.focusRing
import org.zalvotix.admin.ui.positiveFill
import org.zalvotix.admin.ui.rememberPaneScroll
import org.zalvotix.admin.ui.minTouch

/** Logo tile for a network row. */
@Composable
fun NetLogoTile(r: VpnRowView, size: Dp = 40.dp) = NetLogoTile(r.logo, r.partnerIcon, size)

@Composable
fun NetLogoTile(logo: NetLogo, partner: ImageBitmap? = null, size: Dp = 40.dp) {
    // Branches are tried in order, so a WireGuard logo falls through to the badge when
    // AppIcons.of("wireguard") returns null, and an APP logo does the same when no partner bitmap
    // is given.
    when {
        logo == NetLogo.MULLVAD -> ProviderLogo("mullvad", size, "Mullvad")
        logo == NetLogo.ZALVOTIX -> ServerMark(listOf(Product.ZALVOTIX), size)
        logo == NetLogo.BACKUP -> ServerMark(listOf(Product.BACKUP), size)
        logo == NetLogo.WIREGUARD && AppIcons.of("wireguard") != null -> AppIconImage("wireguard", size)
        // The corner radius scales with the tile: at the default 40.dp it is 8.dp.
        logo == NetLogo.APP && partner != null -> Image(
            bitmap = partner, contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(size / 5))
        )
        else -> IconBadge(
            when (logo) {
                // This inner when covers every NetLogo, so adding a new logo value needs a glyph
                // here.
                NetLogo.ZALVOTIX -> LpIcons.server
                NetLogo.MULLVAD -> LpIcons.globe
                NetLogo.WIREGUARD -> LpIcons.file
                NetLogo.APP -> LpIcons.shield
                NetLogo.BACKUP -> LpIcons.drive
            },
            Lp.cyan, size
        )
    }
}

/** One network: tap anywhere for detail, the switch connects. */
@Composable
fun VpnNetworkRow(r: VpnRowView, first: Boolean, onToggle: (Boolean) -> Unit, open: () -> Unit) {
    EntryBox(first) {
        // Modifier order matters: clip comes before clickable so the ripple keeps the 14.dp
        // rounded corners, and padding comes after clickable so the padded edge still takes taps.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = open).padding(vertical = 4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NetLogoTile(r)
                Spacer(Modifier.width(12.dp))
                // The weighted column takes the width left over, which keeps the switch pinned to
                // the right edge however long the title is.
                Column(Modifier.weight(1f)) {
                    OneLine(r.title, MaterialTheme.typography.bodyLarge)
                    // When lineTint is null the status line is muted, and at most two lines show
                    // before the ellipsis.
                    Text(
                        r.line, color = r.lineTint ?: Lp.muted, style = MaterialTheme.typography.bodySmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.width(8.dp))
                // When switchable is false the switch is shown but disabled, and its label reads,
                // for example, "Home connected" to screen readers.
                LpSwitch(r.on, onToggle, enabled = r.switchable, label = "${r.title} connected")
            }
            Spacer(Modifier.height(10.dp))
            ChipTray { VpnRowChips(r) }
            // An empty or blank error draws nothing, not even the spacer, so rows without errors
            // keep the same height.
            if (!r.error.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(r.error, color = Lp.red, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun FlowRowScope.VpnRowChips(r: VpnRowView) {
    // Chips appear in the order VpnHomeRows.chips returns them, and each kind sets its own icon
    // and tint.
    for (c in VpnHomeRows.chips(r)) when (c.kind) {
        ChipKind.WAITING -> MetaChip(c.text, LpIcons.pause, Lp.amber)
        ChipKind.UP -> MetaChip(c.text, LpIcons.clock, Lp.green)
        ChipKind.TRAFFIC -> MetaChip(c.text, LpIcons.activity, Lp.cyan)
        // Only a connected state gets the check icon; every other state shows its text with no
        // icon, tinted by stateTint.
        ChipKind.STATE -> MetaChip(c.text, if (r.state == VpnState.CONNECTED) LpIcons.checkCircle else null, stateTint(r.state))
    }
}

/**
 * This is an exhaustive when, so a new VpnState will not compile until it has a colour here.
 * NOT_ANSWERING and CANT_START share red.
 */
fun stateTint(st: VpnState) = when (st) {
    VpnState.CONNECTED -> Lp.green; VpnState.CONNECTING -> Lp.amber
    VpnState.NOT_ANSWERING, VpnState.CANT_START -> Lp.red; VpnState.OFF -> Lp.cyan
}

/** The "+" button that opens the page of ways to add a network. */
@Composable
fun VpnAddButton(onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The size is the larger of 40.dp and minTouch, so the button never drops below the minimum
    // touch target.
    Box(
        Modifier
            .size(maxOf(40.dp, minTouch))
            .positiveFill(shape)
            .focusRing(shape)
            .clickable(onClickLabel = "Add a network", role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Add a network" },
        contentAlignment = Alignment.Center
    ) {
        // The glyph is decorative; the Box's content description names the button.
        Icon(LpIcons.plus, null, Modifier.size(22.dp), tint = Color.White)
    }
}

/** The full-height add pane: one card per group of ways to add a network. */
@Composable
fun AddNetworkPage(
    lpHere: Boolean, canScan: Boolean, message: String?, back: () -> Unit, pick: (AddWay) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Add a network", "Pick where it comes from", onBack = back, action = LpIcons.plus)
            // Only this weighted column scrolls, so the header stays fixed above the cards.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A non-null message is shown in red above the cards, with an alert icon.
                if (message != null) NoteLine(message, Lp.red, LpIcons.alert)
                for (g in AddNetwork.groups(lpHere, canScan)) LpCard {
                    Column {
                        // Only the first entry of each card is marked first, and a tap forwards
                        // that entry's way to pick.
                        g.entries.forEachIndexed { i, e -> AddRow(e, i == 0) { pick(e.way) } }
                    }
                }
            }
        }
    }
}

@Composable
fun AddRow(e: AddEntry, first: Boolean, onClick: () -> Unit) = EntryBox(first) {
    // A disabled entry ignores taps because clickable is off, and it is dimmed to 45% opacity. It
    // keeps its layout, so the rows stay aligned.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(enabled = e.enabled, onClick = onClick)
            .padding(vertical = 4.dp).then(if (e.enabled) Modifier else Modifier.alpha(0.45f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Entries with no logo fall back to a cyan QR badge of the same 40.dp size.
        e.logo?.let { NetLogoTile(it, size = 40.dp) } ?: IconBadge(LpIcons.qr, Lp.cyan, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            OneLine(e.title, MaterialTheme.typography.bodyLarge)
            Text(e.line, color = Lp.muted, style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
        Spacer(Modifier.width(8.dp))
        Icon(LpIcons.arrowRight, null, Modifier.size(20.dp), tint = Lp.cyan)
    }
}
