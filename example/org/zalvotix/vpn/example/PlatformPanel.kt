/*
 * The platform stand-in's controls: the link the device is on, another VPN app, the Mullvad
 * stand-in's accounts, the update feed, and the installed apps, which ask for tunnels and to use
 * the VPN as a person types.
 */
package org.zalvotix.vpn.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ChoiceChip
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.rememberPaneScroll
import org.zalvotix.vpn.core.LinkSeen
import org.zalvotix.vpn.core.LinkType
import org.zalvotix.vpn.core.NetFormat
import org.zalvotix.vpn.core.TunnelFields
import org.zalvotix.vpn.core.TunnelPolling
import org.zalvotix.vpn.core.TunnelStatus
import org.zalvotix.vpn.core.Wg

/** The links the device can be on, as the platform would report them. */
private val LINKS = listOf(
    "Wi-Fi Home" to listOf(LinkSeen(LinkType.WIFI, true, "Home")),
    "Wi-Fi Café" to listOf(LinkSeen(LinkType.WIFI, true, "Café")),
    "Café, no internet, and mobile" to listOf(LinkSeen(LinkType.WIFI, false, "Café"), LinkSeen(LinkType.MOBILE, true)),
    "Mobile data" to listOf(LinkSeen(LinkType.MOBILE, true)),
    "Ethernet" to listOf(LinkSeen(LinkType.ETHERNET, true)),
)

@Composable
fun PlatformPanel(h: VpnHost) {
    val p = h.platform
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0A1220)).verticalScroll(rememberPaneScroll()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Platform stand-in", color = Lp.strong, style = MaterialTheme.typography.titleLarge)
        LpCard {
            CardTitle(LpIcons.wifi, "The device is on")
            // Marks which chip is chosen. Only a tap sets the platform's links; the screens'
            // one-second poll sees the new link and applies again.
            var pick by remember { mutableStateOf(0) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                LINKS.forEachIndexed { i, (name, links) -> ChoiceChip(name, LpIcons.link, i == pick) { pick = i; p.links = links } }
            }
            Text("Another VPN app is on", color = Lp.ink)
            // On gives the platform an app name and off clears it. apply() then passes it to the
            // engine as what blocks it.
            LpSwitch(p.otherVpn != null, { p.otherVpn = if (it) "Other VPN" else null; h.apply() }, true, "Another VPN app")
        }
        LpCard {
            CardTitle(LpIcons.globe, "Mullvad stand-in", "Accounts it knows")
            ACCOUNTS.forEach { (n, d) ->
                Text("$n · " + when { d < 0 -> "run out of time"; d > 0 -> "$d devices"; else -> "30 days left" }, color = Lp.ink)
            }
        }
        LpCard {
            // Starts above the app's own 1.0, so publishing it as it stands offers an update.
            var version by remember { mutableStateOf("1.2") }
            CardTitle(LpIcons.update, "Update feed", "The VPN app (1.0) asks again when its window gets focus")
            OutlinedTextField(version, { version = it }, Modifier.fillMaxWidth(), label = { Text("Version") })
            // The version is trimmed before it is published.
            PillButton("Publish", LpIcons.update, { h.feed.publish(version.trim()) }, style = PillStyle.OUTLINED)
        }
        Apps(h)
    }
}

@Composable
private fun Apps(h: VpnHost) {
    // Apps that share a uid become one chip, labels joined as "A + B". Uid 10005 is added with no
    // package, to test a caller with no package.
    val callers = h.platform.apps.groupBy { it.uid }.map { (uid, a) -> uid to a.joinToString(" + ") { it.label } } + (10005 to "No package")
    var uid by remember { mutableStateOf(10002) }
    LpCard {
        CardTitle(LpIcons.users, "Apps", "What an app asks goes to the VPN app")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            callers.forEach { (u, name) -> ChoiceChip(name, LpIcons.phone, u == uid) { uid = u } }
        }
        // A uid with no packages reads "no package".
        Text("uid $uid: " + h.platform.packagesForUid(uid).ifEmpty { listOf("no package") }.joinToString(), color = Lp.faint)
        PillButton("Ask to use the VPN", LpIcons.shield, { h.knock(uid) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        // Shows the last answer the host recorded for this uid, from a tunnel request, a decision
        // or a knock.
        h.answers[uid]?.let { Text("Answer: $it", color = Lp.cyan) }
    }
    LpCard {
        CardTitle(LpIcons.key, "Ask for a tunnel", "As this app would send it")
        // Two key pairs are generated once: the first supplies the client's private key, the
        // second the server's public key.
        val keys = remember { Wg.generate(Crypto()) to Wg.generate(Crypto()) }
        // Each field is a state holding a (key, text) pair; editing replaces only the text.
        val f = remember {
            listOf("id" to "office", "name" to "Office", "address" to "100.88.0.2/32", "privateKey" to keys.first.privateKey,
                "serverPublicKey" to keys.second.publicKey, "endpoint" to "vpn.example.com:51820",
                "allowedIps" to "100.88.0.0/24", "dnsServer" to "", "dnsDomains" to "").map { mutableStateOf(it) }
        }
        f.forEach { s -> OutlinedTextField(s.value.second, { s.value = s.value.first to it }, Modifier.fillMaxWidth(), label = { Text(s.value.first) }) }
        // Looks a field up by key and trims its text.
        fun v(k: String) = f.first { it.value.first == k }.value.second.trim()
        fun list(k: String) = v(k).split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // A lambda, so each button press builds the fields from the text as it is then.
        val fields = {
            TunnelFields(v("id"), v("name"), null, v("address"), v("privateKey"), v("serverPublicKey"), null, v("endpoint"),
                list("allowedIps"), null, null, v("dnsServer").ifEmpty { null }, list("dnsDomains"))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The label is the verb capitalised. The host treats "update" and "remove" by name and
            // anything else as add.
            listOf("add", "update", "remove").forEach { how -> PillButton(how.replaceFirstChar { it.uppercase() }, null, { h.ask(uid, fields(), how) }, style = PillStyle.OUTLINED) }
        }
        // The app polls its tunnels while it is looked at.
        var tick by remember { mutableStateOf(0) }
        // Reading h.changes and tick makes the list reload after any store change and on every
        // poll tick.
        val mine = h.changes.let { tick.let { h.core.mine(uid) } }
        // Keyed on uid, the loop restarts when another caller is chosen. It stops when the
        // composable leaves or maySubscribe turns false.
        if (TunnelPolling.maySubscribe(mine)) LaunchedEffect(uid) {
            while (true) { delay(TunnelPolling.intervalMs(true)); tick++ }
        }
        // A null list means this caller cannot be told apart.
        if (mine == null) Text("This caller can't be told apart from others: it gets no list.", color = Lp.amber)
        mine?.forEach { t ->
            val s = TunnelStatus.of(t, h.stats[t.netId], System.currentTimeMillis() / 1000, h.platform.otherVpn == null)
            Text("${t.id}: ${s.state} ↓${NetFormat.bytes(s.rx)} ↑${NetFormat.bytes(s.tx)}" + (s.error?.let { " · $it" } ?: ""), color = Lp.ink)
        }
    }
}
