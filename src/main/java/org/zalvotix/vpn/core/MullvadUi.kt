/*
 * Draws the Compose screens for adding a Mullvad network, for setting its options, and a pair of
 * cards that decide when a network turns on. MullvadAddScreen reads the stage, busy flag, error
 * and chosen country from a MullvadAddState and calls back into it for the back step and the add
 * action, so that object decides which cards appear. The option cards keep no data of their own
 * beyond whether the entry-country dialog is open. Each toggle builds a new block list, a copied
 * MullvadOpts or a new NetRule and hands it to a callback, and the cards then draw whatever view
 * or rule they are given next. The Mullvad country list is fetched through loadCountries only when
 * it is still null and about to be needed.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.ui.CountryFlag
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChoiceChip
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Fact
import org.zalvotix.admin.ui.Flags
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.InfoButton
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.Page
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Tag
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.admin.ui.rememberPaneScroll

/**
 * Corner radius and letter size scale with the badge size. At the default 40.dp the corners are
 * 12.dp (40 × 0.30) and the letter is 18.sp (40 × 0.45).
 */
@Composable
fun MullvadBadge(size: Dp = 40.dp) = Box(
    modifier = Modifier
        .size(size)
        .clip(RoundedCornerShape(size * 0.30f))
        .background(Color(0xFFFFD100)),
    contentAlignment = Alignment.Center,
) { Text("M", color = Color(0xFF192E45), fontSize = (size.value * 0.45f).sp, fontWeight = FontWeight.Black) }
/**
 * A radio-style choice row. The whole row is the click target with the RadioButton role, and the
 * RadioButton itself gets a null onClick, so a tap is handled once, by the row.
 */
@Composable
fun PickRow(title: String, sub: String?, selected: Boolean, onClick: () -> Unit,
                    icon: ImageVector, flag: String? = null, tint: Color = Lp.cyan) {
    EntryBox {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.RadioButton, onClick = onClick),
            verticalAlignment = Alignment.CenterVertically) {
            // A flag is drawn only when Flags.has knows the string. A null or unknown flag falls
            // back to the tinted icon badge, and the 40.dp box keeps both cases the same width.
            if (flag != null && Flags.has(flag)) Box(Modifier.size(40.dp), Alignment.Center) {
                CountryFlag(flag, size = 20.dp)
            } else IconBadge(icon, tint, 40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text all leftover width, so long titles are cut by OneLine and
            // the radio stays at the end.
            Column(Modifier.weight(1f)) {
                OneLine(title, MaterialTheme.typography.bodyLarge)
                if (sub != null) OneLine(sub, MaterialTheme.typography.bodySmall, Lp.muted)
            }
            RadioButton(selected, null,
                colors = RadioButtonDefaults.colors(selectedColor = Lp.green, unselectedColor = Lp.muted))
        }
    }
}
/**
 * The stage in s picks both the header subtitle and the cards below it. Because every value is
 * read from s on each recomposition, the screen changes whenever the state object changes.
 */
@Composable
fun MullvadAddScreen(s: MullvadAddState, close: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Page {
            // Back first asks s.back(); close() runs only when that returns false.
            Header("Mullvad",
                when (s.stage) {
                    MullvadAddState.Stage.ACCOUNT -> "Your account"
                    MullvadAddState.Stage.PICK -> "Pick a server"
                    MullvadAddState.Stage.DEVICES -> "Your account is full"
                }, { if (!s.back()) close() }, LpIcons.globe)
            // weight(1f) gives the scrolling column the height left under the header, so the
            // header stays put while the cards scroll.
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // An error shows above the cards whatever the stage.
                s.error?.let { NoteLine(it, Lp.red, LpIcons.alert) }
                when (s.stage) {
                    MullvadAddState.Stage.ACCOUNT -> {
                        LpCard { AccountCardContent(s).Content() }
                        if (s.busy) Text("Asking Mullvad…", style = MaterialTheme.typography.bodySmall, color = Lp.muted)
                    }
                    MullvadAddState.Stage.PICK -> {
                        LpCard { CountryListContent(s).Content() }
                        LpCard { ServerListContent(s).Content() }
                        // The button is disabled while busy or until a country is chosen, and its
                        // label reads "Adding…" while busy.
                        PillButton(if (s.busy) "Adding…" else "Add Mullvad", LpIcons.plus,
                            { s.add() }, Modifier.fillMaxWidth(), PillStyle.POSITIVE,
                            enabled = !s.busy && s.country != null)
                    }
                    MullvadAddState.Stage.DEVICES -> { LpCard { with(MullvadAddDevicesContent(s)) { AddDevicesContent() } } }
                }
            }
        }
    }
}
/**
 * Because this is a when expression over an enum, adding a LinkType value stops compilation until
 * it gets an icon here.
 */
private fun typeIcon(t: LinkType): ImageVector =
    when (t) { LinkType.ETHERNET -> LpIcons.link; LinkType.WIFI -> LpIcons.wifi; LinkType.MOBILE -> LpIcons.phone }
/**
 * A chip counts as selected when rule.on holds the enum's name string. Taps go through
 * NetRules.toggle, and the new rule is handed to onRule; nothing here changes rule itself.
 */
@Composable
fun WhenItComesOnCards(rule: NetRule, onRule: (NetRule) -> Unit, addCurrent: () -> Unit, note: String? = null) {
    LpCard {
        CardTitle(LpIcons.sliders, "Turn on when I'm on", "Pick the kinds of connection this network runs on. On any other it stays off.")
        VSpace(10)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LinkType.values().forEach { t ->
                ChoiceChip(t.label, typeIcon(t), rule.on.contains(t.name),
                    { onRule(NetRules.toggle(rule, t)) })
            }
        }
    }
    LpCard {
        CardTitle(LpIcons.wifi, "Wi-Fi exceptions",
            "A network never turns on over these Wi-Fi names, even when Wi-Fi is picked above.")
        // One entry per saved Wi-Fi exception, each given the whole rule and onRule so it can hand
        // back an edited rule.
        rule.wifiNever.forEach { n -> EntryBox { wifiEntryCard(onRule, rule, n) } }
        // Row that adds the Wi-Fi network the phone is on now.
        EntryBox { addCurrentEntry(addCurrent) }
        // The optional note appears at the bottom of the exceptions card, in amber with a warning
        // icon.
        if (note != null) { VSpace(8); NoteLine(note, Lp.amber, LpIcons.warn) }
    }
}
// A switch row for one Mullvad option. `beta` shows a Beta tag and `sub` a
// muted line under the title.
@Composable
private fun OptionRow(icon: ImageVector, title: String, info: String, on: Boolean?, onChange: (Boolean) -> Unit,
                      sub: String? = null, beta: Boolean = false, enabled: Boolean = true) {
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, maxLines = 2, style = MaterialTheme.typography.bodyLarge)
                if (beta || sub != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    if (beta) { Tag("Beta", Lp.amber); Spacer(Modifier.width(6.dp)) }
                    if (sub != null) OneLine(sub, MaterialTheme.typography.bodySmall, Lp.muted)
                }
            }
            // The info button reuses the title, so the explanation is labelled with the option it
            // belongs to.
            InfoButton(title, info)
            // on is nullable, and only true shows the switch as on; null and false both show it
            // off.
            LpSwitch(on == true, onChange, enabled, title)
        }
    }
}
/**
 * Each entry pairs (key, title, icon) with its explanation, listed in display order. The key is
 * the string added to or removed from the link's block list, so it must match what the rest of the
 * code expects there.
 */
private val BLOCKER_INFO = listOf(
    Triple("ads", "Ads", LpIcons.bellOff) to
        "Mullvad's DNS refuses the names ad networks use, so most ads do not load.",
    Triple("trackers", "Trackers", LpIcons.eye) to
        "Refuses the names that follow you around the web to build a profile.",
    Triple("malware", "Malware", LpIcons.shield) to
        "Refuses the names of sites known to spread viruses or scams.",
    Triple("gambling", "Gambling", LpIcons.dice) to
        "Refuses the names of gambling sites.",
    Triple("adult", "Adult content", LpIcons.lock) to
        "Refuses the names of adult sites.",
    Triple("social", "Social media", LpIcons.users) to
        "Refuses the names of the big social networks.",
)

/** Content blocking, multihop and quantum resistance, on a Mullvad link. */
@Composable
fun MullvadOptionsCard(v: MullvadOptionsView,
                       onBlock: (List<String>) -> Unit,
                       onOpts: (MullvadOpts) -> Unit,
                       loadCountries: () -> Unit) {
    // Both values are read again from v on every recomposition, so the switches always reflect the
    // view that was passed in.
    val block = v.link.block
    val o = v.link.opts
    // Whether the entry-country dialog is open. remember keeps it across recompositions, but it
    // starts again at false when the card leaves composition.
    val picking = remember { mutableStateOf(false) }

    LpCard {
        CardTitle(LpIcons.shield, "Content blocking",
            "Mullvad's own DNS can refuse ads, trackers and more before they reach this phone. " +
            "Private networks' own names are not touched.")
        BLOCKER_INFO.forEach { (b, info) ->
            val (key, title, icon) = b
            val on = block.contains(key)
            // A toggle sends a new list rather than editing block. With block = [ads], turning
            // Trackers on sends [ads, trackers], and turning Ads off sends [].
            OptionRow(icon, title, info, on, { turnOn -> onBlock(if (turnOn) block + key else block - key) })
        }
    }
    LpCard {
        CardTitle(LpIcons.globe, "More options",
            "Beta. These are built from Mullvad's published protocols and tested against " +
            "stand-in servers. They have not been confirmed against Mullvad's live servers " +
            "yet, so each one tells you what it is really doing below.")
        // Multihop and the two beta options below are disabled while v.working is true.
        OptionRow(LpIcons.link, "Multihop",
            "Goes in through one country and out through another, so no single server " +
            "sees both who you are and where you go.",
            o.multihop, {
                onOpts(o.copy(multihop = it))
                // Turning multihop on also starts loading countries if they are not loaded yet, so
                // the picker has data sooner.
                if (it && v.countries == null) loadCountries()
            }, beta = true, enabled = !v.working)
        if (o.multihop) EntryBox {
            Column {
                Text("Going in through", style = MaterialTheme.typography.labelMedium, color = Lp.muted)
                Spacer(Modifier.height(6.dp))
                // A chosen entry server's country wins over entryCountry; with neither set, the
                // button reads "Pick a country".
                val chosen = o.entry?.country ?: o.entryCountry
                // The dialog opens at once, even before countries arrive, and shows a waiting line
                // until v.countries is filled.
                OutlinedButton(onClick = {
                    if (v.countries == null) loadCountries()
                    picking.value = true
                }, enabled = !v.working,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Lp.cyan)) {
                    Text(chosen ?: "Pick a country")
                }
            }
        }
        OptionRow(LpIcons.key, "Quantum-resistant tunnel",
            "Adds a key exchange that a future quantum computer could not break, on top " +
            "of WireGuard's own. It takes a moment longer to connect.",
            o.quantum, { onOpts(o.copy(quantum = it)) }, beta = true, enabled = !v.working)
        // The sub-line appears only when daita, smart and entry are all set, and it names the
        // entry server's country.
        OptionRow(LpIcons.activity, "DAITA",
            "Hides the pattern of your traffic with decoy packets and equal-size packets, " +
            "so even its timing says little. It uses more data and some battery.",
            o.daita, { onOpts(o.copy(daita = it)) }, beta = true, enabled = !v.working,
            sub = if (o.daita && o.smart && o.entry != null) "Through ${o.entry.country}, a server that supports it"
                  else null)
        if (o.daita) {
            // Only shown while DAITA is on; turning DAITA off leaves directOnly as it was in opts.
            OptionRow(LpIcons.server, "Direct only",
                "On: DAITA is used only if your server supports it itself. Off: Mullvad puts a " +
                "server that supports DAITA in front of yours when it does not.",
                o.directOnly, { onOpts(o.copy(directOnly = it)) }, enabled = !v.working)
        }
        // The smart-mode row gets opts, the view and onOpts, so it can send back an edited copy of
        // the options.
        EntryBox { smartModeEntry(o, v, onOpts) }

        // What is asked for is not what is running, so say what is running.
        val live = MullvadPlan.runningWords(v.running)
        // Only the first true branch shows, in order working, note, running, asked for. With
        // working true and a note set, only "Setting this up…" appears. When none match, no note
        // line is drawn.
        when {
            v.working -> NoteLine("Setting this up…", Lp.cyan, LpIcons.update)
            v.note != null -> NoteLine(v.note, Lp.red, LpIcons.alert)
            live != null -> NoteLine("Running now: $live", Lp.green, LpIcons.check)
            o.active() -> NoteLine("Asked for, not running yet. This shows what is running " +
                                   "once Mullvad's server has answered.", Lp.amber, LpIcons.warn)
        }
        // What DAITA has done so far, shown only while it is running.
        val stat = if (v.daita != null && v.running.contains("daita")) v.daita else null
        if (stat != null) {
            NoteLine("DAITA has sent ${stat.decoyPackets} decoy packets and held back " +
                     "${stat.delayed} so far.", Lp.cyan, LpIcons.activity)
        }
    }
    // Both Done and dismiss just close the dialog; a country is applied only by tapping a row.
    if (picking.value) LpDialog(
        title = "Go in through",
        onDismiss = { picking.value = false },
        actions = { PillButton("Done", null, { picking.value = false }, style = PillStyle.POSITIVE) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While the list is null the dialog shows a waiting line. The list fills once the load
            // started by loadCountries returns.
            val cs = v.countries
            // A row is selected only when its code matches entryCountry and no entry host is set.
            // Tapping one turns multihop on, sets the country, clears the host and closes the
            // dialog.
            if (cs == null) Fact("Asking Mullvad…", LpIcons.clock)
            else cs.forEach { c ->
                PickRow(c.name, "${c.servers} server${if (c.servers == 1) "" else "s"}",
                    o.entryCountry == c.code && o.entryHost == null,
                    { onOpts(o.copy(multihop = true, entryCountry = c.code, entryHost = null)); picking.value = false },
                    LpIcons.globe, flag = c.name)
            }
        }
    }
}
