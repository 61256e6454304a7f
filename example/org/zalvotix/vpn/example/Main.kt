/*
 * The start: one window with the platform stand-in's controls on the left, where a person does
 * what other apps would ask for, and the VPN app's screens from the module on the right.
 */
package org.zalvotix.vpn.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.ChipTray
import org.zalvotix.admin.ui.Header
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NoteLine
import org.zalvotix.admin.ui.Page
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.rememberPaneScroll
import org.zalvotix.admin.vpn.EditionAccess
import org.zalvotix.stubs.MullvadStandIn
import org.zalvotix.vpn.core.AddNetworkPage
import org.zalvotix.vpn.core.AddWay
import org.zalvotix.vpn.core.AllowedAppsCard
import org.zalvotix.vpn.core.MullvadAddScreen
import org.zalvotix.vpn.core.MullvadAddState
import org.zalvotix.vpn.core.MullvadOptionsCard
import org.zalvotix.vpn.core.TunnelApproveSheet
import org.zalvotix.vpn.core.VpnAddButton
import org.zalvotix.vpn.core.VpnBlock
import org.zalvotix.vpn.core.VpnNetworkChips
import org.zalvotix.vpn.core.VpnNetworkRow
import org.zalvotix.vpn.core.VpnUpdateStrip
import org.zalvotix.vpn.core.WhenItComesOnCards

/** Account numbers the Mullvad stand-in knows: one with time, one with 5 devices, one run out. */
val ACCOUNTS = listOf("1234 5678 1234 5678" to 0, "8765 4321 8765 4321" to 5, "1111 2222 3333 4444" to -1)

fun main() {
    val mullvad = MullvadStandIn().start()
    val now = System.currentTimeMillis() / 1000
    // Each account's number is stored with its spaces stripped; "8765 4321 8765 4321" becomes
    // "8765432187654321".
    for ((n, devices) in ACCOUNTS) {
        val number = n.filter(Char::isDigit)
        // A negative count gives an expiry one day (86,400 s) in the past; any other count gives
        // 30 days ahead, that is now + 2,592,000 seconds.
        mullvad.addAccount(number, if (devices < 0) now - 86_400 else now + 30 * 86_400)
        // Only a positive count fills the account, so "8765 4321 8765 4321" gets 5 and the other
        // two get none.
        if (devices > 0) mullvad.fill(number, devices)
    }
    val host = VpnHost(mullvad.base)
    application {
        Window({ mullvad.stop(); exitApplication() }, rememberWindowState(width = 1320.dp, height = 900.dp), title = "LibreVPN") {
            MaterialTheme(darkColorScheme()) {
                Row(Modifier.fillMaxSize()) {
                    // The platform panel keeps a fixed 460 dp width; the VPN screens take whatever
                    // width the weight leaves.
                    Box(Modifier.width(460.dp).fillMaxSize()) { PlatformPanel(host) }
                    Box(Modifier.weight(1f).fillMaxSize()) { VpnScreens(host) }
                }
            }
        }
    }
}

/** Where the VPN app is. */
sealed class Screen {
    object Home : Screen()
    /**
     * The message is shown on the add page; null shows none.
     */
    class Add(val message: String?) : Screen()
    /**
     * Carries the add flow's state, so the flow keeps its progress while this screen stays open.
     */
    class Mullvad(val state: MullvadAddState) : Screen()
    object Qr : Screen()
    class Detail(val id: String) : Screen()
}

@Composable
fun VpnScreens(h: VpnHost) {
    // Only this state picks the screen; every navigation below replaces it.
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    var now by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, the loop starts once and runs until the composable leaves. It polls the host
    // and advances the clock each second, so stats, link changes and uptimes refresh.
    LaunchedEffect(Unit) {
        while (true) {
            h.poll()
            now = System.currentTimeMillis() / 1000
            delay(1000)
        }
    }
    val home = { screen = Screen.Home }
    Box(Modifier.fillMaxSize()) {
        when (val s = screen) {
            // Tapping a row opens its detail; the add button opens the add page with no message.
            Screen.Home -> Home(h, now, { screen = Screen.Detail(it) }) { screen = Screen.Add(null) }
            is Screen.Add -> AddNetworkPage(h.lpHere(), true, s.message, home) { way ->
                screen = when (way) {
                    // The flow returns to Home once it has added a net.
                    AddWay.MULLVAD -> Screen.Mullvad(h.mullvadAdd(home))
                    AddWay.QR -> Screen.Qr
                    // A cancelled pick returns null and the current add page stays. A refused
                    // import reopens the add page with the reason. A successful import goes Home.
                    AddWay.WIREGUARD_FILE -> pickFile()?.let { (name, text) -> h.import(text, name)?.let(Screen::Add) ?: Screen.Home } ?: s
                    // A non-null result is the reason linking failed and goes back onto the add
                    // page.
                    AddWay.ZALVOTIX -> h.linkZalvoTix()?.let(Screen::Add) ?: Screen.Home
                    AddWay.BACKUP_SERVER -> Screen.Add("Pair a Backup Server in the ZalvoTix app first.")
                }
            }
            is Screen.Mullvad -> MullvadAddScreen(s.state) { screen = Screen.Add(null) }
            // Pasted text is imported the same way as a file; a refusal reopens the add page with
            // the reason.
            Screen.Qr -> QrPage({ screen = Screen.Add(null) }) { text -> screen = h.import(text)?.let(Screen::Add) ?: Screen.Home }
            is Screen.Detail -> Detail(h, s.id, now, home)
        }
        // Tokens the core no longer holds give null and are passed over, so only the first open
        // tunnel question shows. Drawn after the screens, the sheet sits on top of them.
        h.asks.firstNotNullOfOrNull { h.core.pending(it) }?.let { p ->
            TunnelApproveSheet(p.label, p.pkg, p.fields.name, p.update, p.fields.allowedIps, p.fields.dnsDomains,
                false, null, { h.decide(p, true) }, { h.decide(p, false) })
        }
        // Each edition question is a (token, uid) pair; pairs whose question is gone are skipped.
        // The first remaining pair is shown with its caller.
        h.doorAsks.firstNotNullOfOrNull { a -> h.door.question(a.first)?.let { a to it } }?.let { (a, c) ->
            val (token, uid) = a
            // Dismissing the dialog answers the same as "Not now".
            LpDialog("Let ${c.name} use LibreVPN?", { h.answerDoor(token, uid, false) }, {
                PillButton("Not now", null, { h.answerDoor(token, uid, false) }, style = PillStyle.OUTLINED)
                PillButton("Allow", LpIcons.check, { h.answerDoor(token, uid, true) }, style = PillStyle.POSITIVE)
            }) { Text("${c.key}\nSignature ${EditionAccess.shortFingerprint(c.fingerprint)}") }
        }
    }
}

@Composable
private fun Home(h: VpnHost, now: Long, open: (String) -> Unit, add: () -> Unit) = Page {
    Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Networks", Modifier.weight(1f), Lp.strong, style = MaterialTheme.typography.titleLarge)
        VpnAddButton(add)
    }
    VpnUpdateStrip()
    Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        h.blockedBy?.let { NoteLine(VpnBlock.notice(it), Lp.amber, LpIcons.warn) }
        // Reading h.changes makes a bump recompose this list, even though nets() reads stores that
        // are not Compose state.
        val rows = h.changes.let { h.nets().map { n -> h.row(n, now) } }
        LpCard {
            if (rows.isEmpty()) Text("No networks yet. Add one with +.", color = Lp.muted)
            // Only the first row is marked; the switch turns a net on or off, and tapping the row
            // opens it.
            rows.forEachIndexed { i, r -> VpnNetworkRow(r, i == 0, { h.toggle(r.id, it) }) { open(r.id) } }
        }
        // Reading h.changes makes removals from the allowed store show here.
        AllowedAppsCard(h.changes.let { h.allowed.all() }, h::disallow)
    }
}

@Composable
private fun Detail(h: VpnHost, id: String, now: Long, back: () -> Unit) {
    // When the net is gone, for example just removed, nothing is drawn and an effect keyed on the
    // id goes back once.
    val n = h.changes.let { h.nets().firstOrNull { it.id == id } } ?: return LaunchedEffect(id) { back() }
    val r = h.row(n, now)
    var ruleNote by remember { mutableStateOf<String?>(null) }
    var removeNote by remember { mutableStateOf<String?>(null) }
    Page {
        Header(r.title, r.line, back, LpIcons.shield)
        Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LpCard {
                ChipTray { VpnNetworkChips(r)(this) }
                r.error?.let { NoteLine(it, Lp.red, LpIcons.alert) }
            }
            // Only the host's own nets that carry Mullvad details get the options card.
            h.own.firstOrNull { it.id == id && it.mullvad != null }?.let { o ->
                MullvadOptionsCard(h.optionsView(o), { h.setBlock(o, it) }, { h.setOpts(o, it) }, h::loadCountries)
            }
            // addCurrent returns why the current Wi-Fi could not be added, or null; the card shows
            // that note.
            WhenItComesOnCards(h.ruleOf(id), { h.setRule(id, it) }, { ruleNote = h.addCurrent(id) }, ruleNote)
            removeNote?.let { NoteLine(it, Lp.red, LpIcons.alert) }
            // Runs on a thread because removal blocks on Mullvad's answer. On success the net
            // drops out of the list and the check above returns to Home.
            PillButton("Remove", LpIcons.x, { thread { removeNote = h.remove(id) } }, Modifier.fillMaxWidth(), PillStyle.DANGER)
        }
    }
}

@Composable
private fun QrPage(back: () -> Unit, read: (String) -> Unit) = Page {
    var text by remember { mutableStateOf("") }
    Header("Scan a QR code", "Paste the text that the code holds", back, LpIcons.qr)
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(260.dp), label = { Text("The code's text") })
        // The text goes to read untrimmed.
        PillButton("Read it", LpIcons.check, { read(text) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/** A .conf file the person picks: its name without the extension, and its text. */
private fun pickFile(): Pair<String, String>? {
    // The dialog is modal, so setting it visible blocks until the person picks a file or cancels.
    val d = FileDialog(null as Frame?, "WireGuard file", FileDialog.LOAD).apply { isVisible = true }
    // A cancel leaves the directory or file null, and the function returns null.
    val f = File(d.directory ?: return null, d.file ?: return null)
    return f.nameWithoutExtension to f.readText()
}
