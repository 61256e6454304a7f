/*
 * Stand-in for the maker's admin UI module (org.zalvotix.admin.ui): plain working versions of the
 * page, card, row, button, switch, chip, dialog and update-banner pieces this module calls, drawn
 * on dark navy surfaces with light text.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.update.UpdateWatcher

// Surfaces behind the light Lp text colours.
private val pageBack = Color(0xFF0F1A2B)
private val cardBack = Color(0xFF17253B)
private val entryBack = Color(0xFF1E2F49)
private val lineColor = Color(0xFF2C4262)
private val selectedBack = Color(0xFF145A6E)

// Solid fills that carry white labels.
private val positiveBack = Color(0xFF1E8E5A)
private val dangerBack = Color(0xFFB83A3A)

/** The smallest side a tappable thing should have. */
val minTouch: Dp = 48.dp

/** Clips to [shape] and fills it with the solid positive colour. */
fun Modifier.positiveFill(shape: Shape): Modifier =
    this.clip(shape).background(positiveBack, shape)

/** Draws a light ring in [shape] while the focusable that follows in the chain has focus. */
fun Modifier.focusRing(shape: Shape): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    this
        .onFocusChanged { focused = it.hasFocus }
        .border(2.dp, if (focused) Lp.strong else Color.Transparent, shape)
}

/** The scroll state of a page's scrolling pane. */
@Composable
fun rememberPaneScroll(): ScrollState = rememberScrollState()

/** A full-size page: the navy background with light text, its children stacked in a column. */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize(), color = pageBack, contentColor = Lp.ink) {
        Column(Modifier.fillMaxSize(), content = content)
    }
}

/**
 * A page header: a back button calling [onBack], the [title] over its [sub] line, and the
 * page's [action] icon at the end.
 */
@Composable
fun Header(title: String, sub: String, onBack: () -> Unit, action: ImageVector) {
    Row(
        Modifier.fillMaxWidth().background(cardBack).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(LpIcons.arrowRight, "Back", Modifier.size(20.dp).rotate(180f), tint = Lp.ink)
        }
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            OneLine(title, MaterialTheme.typography.titleMedium, Lp.strong)
            OneLine(sub, MaterialTheme.typography.bodySmall, Lp.muted)
        }
        IconBadge(action, Lp.cyan, 36.dp)
    }
}

/** A rounded card with light text; its children are stacked in a column. */
@Composable
fun LpCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cardBack,
        contentColor = Lp.ink,
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** A card's heading: an [icon] badge, the [title] and, when given, a muted [sub] line. */
@Composable
fun CardTitle(icon: ImageVector, title: String, sub: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, Lp.cyan, 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = Lp.strong)
            if (sub != null) Text(sub, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        }
    }
}

/**
 * One entry in a card's list. Every entry but the [first] has a thin line above it, to part
 * it from the one before.
 */
@Composable
fun EntryBox(first: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        if (!first) {
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(lineColor))
        }
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), content = content)
    }
}

/** A vertical gap of [height] dp. */
@Composable
fun VSpace(height: Int) {
    Spacer(Modifier.height(height.dp))
}

/** A single line of [text], cut with an ellipsis when too long. */
@Composable
fun OneLine(text: String, style: TextStyle, color: Color = Lp.ink) {
    Text(text, style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** A short note in [tint], led by its [icon]. */
@Composable
fun NoteLine(text: String, tint: Color, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = tint)
    }
}

/** A plain fact line: a muted [icon] and the [text]. */
@Composable
fun Fact(text: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), tint = Lp.muted)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = Lp.ink)
    }
}

/** A small label in [tint] on a faint fill of the same colour. */
@Composable
fun Tag(text: String, tint: Color) {
    Text(
        text,
        Modifier
            .background(tint.copy(alpha = 0.18f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelSmall,
        color = tint,
    )
}

/** An [icon] in [tint] on a rounded square of the same colour, [size] on each side. */
@Composable
fun IconBadge(icon: ImageVector, tint: Color, size: Dp) {
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(tint.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = tint)
    }
}

/** A status pill: the [text] in [tint], led by the [icon] when there is one. */
@Composable
fun MetaChip(text: String, icon: ImageVector?, tint: Color) {
    Row(
        Modifier
            .background(tint.copy(alpha = 0.15f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(12.dp), tint = tint)
            Spacer(Modifier.width(4.dp))
        }
        Text(text, style = MaterialTheme.typography.labelSmall, color = tint, maxLines = 1)
    }
}

/** A wrapping row of chips. */
@Composable
fun ChipTray(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/**
 * A chip that can be picked: [label] with its [icon], filled when [selected]; a tap calls
 * [onClick].
 */
@Composable
fun ChoiceChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val shape = CircleShape
    Row(
        Modifier
            .clip(shape)
            .background(if (selected) selectedBack else entryBack)
            .border(1.dp, if (selected) Lp.cyan else lineColor, shape)
            .clickable(role = Role.Checkbox, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = if (selected) Lp.strong else Lp.muted)
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = if (selected) Lp.strong else Lp.ink,
        )
    }
}

/** How a [PillButton] looks. */
enum class PillStyle {
    /** Solid green: the way forward. */
    POSITIVE,

    /** Outlined, no fill: a secondary choice. */
    OUTLINED,

    /** Solid red: removes or stops something. */
    DANGER,
}

/**
 * A rounded button showing its [label], led by the [icon] when there is one. A disabled
 * button is greyed out and ignores taps.
 */
@Composable
fun PillButton(
    label: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PillStyle,
    enabled: Boolean = true,
) {
    val fill = when (style) {
        PillStyle.POSITIVE -> positiveBack
        PillStyle.OUTLINED -> Color.Transparent
        PillStyle.DANGER -> dangerBack
    }
    val text = if (style == PillStyle.OUTLINED) Lp.cyan else Lp.strong
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = fill,
            contentColor = text,
            disabledContainerColor = if (style == PillStyle.OUTLINED) Color.Transparent else entryBack,
            disabledContentColor = Lp.faint,
        ),
        border = if (style == PillStyle.OUTLINED) {
            BorderStroke(1.dp, if (enabled) Lp.cyan else lineColor)
        } else {
            null
        },
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** One button of a [ButtonRow]: what [PillButton] takes, held for later. */
class Btn(
    val label: String,
    val icon: ImageVector?,
    val style: PillStyle,
    val enabled: Boolean,
    val onClick: () -> Unit,
)

/** The [buttons] side by side, sharing the width equally. */
@Composable
fun ButtonRow(buttons: List<Btn>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (b in buttons) {
            PillButton(b.label, b.icon, b.onClick, Modifier.weight(1f), b.style, enabled = b.enabled)
        }
    }
}

/**
 * An on/off switch: green when [checked], grey when off, dimmed when not [enabled]. Screen
 * readers hear [label].
 */
@Composable
fun LpSwitch(checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean, label: String) {
    Switch(
        checked = checked,
        onCheckedChange = onChange,
        modifier = Modifier.semantics { contentDescription = label },
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Lp.strong,
            checkedTrackColor = positiveBack,
            checkedBorderColor = positiveBack,
            uncheckedThumbColor = Lp.muted,
            uncheckedTrackColor = entryBack,
            uncheckedBorderColor = Lp.faint,
            disabledCheckedThumbColor = Lp.faint,
            disabledCheckedTrackColor = positiveBack.copy(alpha = 0.35f),
            disabledCheckedBorderColor = positiveBack.copy(alpha = 0.35f),
            disabledUncheckedThumbColor = lineColor,
            disabledUncheckedTrackColor = cardBack,
            disabledUncheckedBorderColor = lineColor,
        ),
    )
}

/** A small "i" button; a tap opens a dialog with the [title] and its [body]. */
@Composable
fun InfoButton(title: String, body: String) {
    var open by remember { mutableStateOf(false) }
    IconButton(
        onClick = { open = true },
        modifier = Modifier.semantics { contentDescription = "About $title" },
    ) {
        Box(
            Modifier.size(22.dp).border(1.5.dp, Lp.cyan, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("i", style = MaterialTheme.typography.labelMedium, color = Lp.cyan)
        }
    }
    if (open) {
        LpDialog(
            title = title,
            onDismiss = { open = false },
            actions = { PillButton("OK", null, { open = false }, style = PillStyle.OUTLINED) },
        ) {
            Text(body, style = MaterialTheme.typography.bodyMedium, color = Lp.ink)
        }
    }
}

/** A dialog: the [title], the [content] and a row of [actions]. */
@Composable
fun LpDialog(
    title: String,
    onDismiss: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = actions)
        },
        title = { Text(title, color = Lp.strong) },
        text = content,
        containerColor = cardBack,
        titleContentColor = Lp.strong,
        textContentColor = Lp.ink,
    )
}

/** Asks before doing something: Cancel calls [onDismiss], [confirmLabel] calls [onConfirm]. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    LpDialog(
        title = title,
        onDismiss = onDismiss,
        actions = {
            PillButton("Cancel", null, onDismiss, style = PillStyle.OUTLINED)
            PillButton(confirmLabel, null, onConfirm, style = PillStyle.DANGER)
        },
    ) {
        Text(body, style = MaterialTheme.typography.bodyMedium, color = Lp.ink)
    }
}

/**
 * A strip saying the [watcher]'s offered version is ready, with a button that dismisses it.
 * Draws nothing while there is no offer.
 */
@Composable
fun UpdateBanner(watcher: UpdateWatcher) {
    val offer = watcher.offer ?: return
    Row(
        Modifier.fillMaxWidth().background(selectedBack).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.update, null, Modifier.size(18.dp), tint = Lp.strong)
        Spacer(Modifier.width(10.dp))
        Text(
            "Version ${offer.version} is ready",
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = Lp.strong,
        )
        PillButton("Dismiss", LpIcons.x, { watcher.dismiss() }, style = PillStyle.OUTLINED)
    }
}
