/*
 * The host app's part, as the start does it: it creates the module's classes, hands them the
 * stand-ins, keeps the nets that the home lists and tells the engine what runs.
 */
package org.zalvotix.vpn.example

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.concurrent.thread
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.update.UpdateWatcher
import org.zalvotix.admin.vpn.EditionWire
import org.zalvotix.admin.vpn.PendingAllows
import org.zalvotix.stubs.EngineStandIn
import org.zalvotix.stubs.PlatformStandIn
import org.zalvotix.stubs.UpdateFeedStandIn
import org.zalvotix.stubs.ZalvoTixStandIn
import org.zalvotix.vpn.core.*

/** One net as the home lists it: its id, title, line and mark. */
class HomeNet(val id: String, val title: String, val line: String, val logo: NetLogo)

/** The VPN app around the module, talking to the Mullvad stand-in at [mullvadBase]. */
class VpnHost(mullvadBase: String) {
    val engine = EngineStandIn()
    val feed = UpdateFeedStandIn().apply { publish("1.1") }
    val allowed = MemoryAllowedStore()
    val door = VpnEditionDoor(allowed, PendingAllows(), VpnControl.LP_PKG, VpnControl.LP_CERT)

    var own by mutableStateOf(listOf<OwnNet>())
    var linked by mutableStateOf(listOf<LinkedNet>())
    var off by mutableStateOf(setOf<String>())
    var rules by mutableStateOf(mapOf<String, NetRule>())
    var stats by mutableStateOf(mapOf<String, NetStat>())
    var blockedBy by mutableStateOf<String?>(null)
    var relayList by mutableStateOf<MvRelayList?>(null)
    var working by mutableStateOf(false)
    var note by mutableStateOf<String?>(null)

    /** Bumped when a store that is not Compose state changes, so the screens read it again. */
    var changes by mutableStateOf(0)

    /** Open tunnel questions and edition questions, by token; the last answer each app got, by uid. */
    var asks by mutableStateOf(listOf<String>())
    var doorAsks by mutableStateOf(listOf<Pair<String, Int>>())
    var answers by mutableStateOf(mapOf<Int, String>())

    val platform = PlatformStandIn(::ownRanges) { changes++; apply() }
    val core = TunnelCore(platform, ExternalTunnelStore(SecretStore()), ApprovedStore(SecretStore()))
    val zalvotix = ZalvoTixStandIn(platform)
    val api = MullvadAccountApi(Http(), mullvadBase) { System.currentTimeMillis() / 1000 }
    val flow = MullvadFlow(api, Crypto(), engine)
    private var seen = LinkEnv(null)

    init {
        VpnUpdates.watcher = UpdateWatcher("1.0", feed::read)
    }

    fun env(): LinkEnv = NetRules.current(platform.links).let { LinkEnv(it?.type, it?.ssid) }

    fun ruleOf(id: String) = rules[id] ?: NetRules.default(own.any { it.id == id && it.mullvad != null })

    fun lpHere() = platform.isZalvoTix(VpnControl.LP_PKG)

    /** The VPN's own private ranges: those of the linked nets. */
    private fun ownRanges() = linked.flatMap { l -> l.spec.peers.flatMap { it.allowedIps } }.map { UsedRange(null, it) }

    fun nets(): List<HomeNet> =
        own.map { HomeNet(it.id, it.title, it.mullvad?.let { m -> "${m.city}, ${m.country}" } ?: "WireGuard",
            if (it.mullvad != null) NetLogo.MULLVAD else NetLogo.WIREGUARD) } +
            linked.map { HomeNet(it.id, it.title, VpnHolding.serverLine("server"), NetLogo.ZALVOTIX) } +
            core.store.all().map { HomeNet(it.netId, it.name, "From ${it.ownerLabel}", NetLogo.APP) }

    fun row(n: HomeNet, now: Long): VpnRowView {
        val env = env()
        val rule = ruleOf(n.id)
        val held = !NetRules.allows(rule, env)
        val st = stats[n.id]?.takeIf { n.id !in off }
        return VpnRowView(
            n.id, n.title, if (held) VpnHomeRows.heldBecause(rule, env) else n.line, n.logo,
            on = n.id !in off, state = VpnHolding.stateOf(st, now),
            upSecs = st?.takeIf { it.handshake > 0 }?.let { now - it.since } ?: 0, rx = st?.rx ?: 0, tx = st?.tx ?: 0,
            waiting = if (held && n.id !in off) VpnHomeRows.waitingWhere(env) else null, error = st?.error,
        )
    }

    /** Hands the engine what runs: the nets not switched off and not held by their rule. */
    fun apply() {
        val ext = core.store.specs()
        val ownSpecs = own.mapNotNull { VpnHolding.ownSpec(it, mullvadKeepalive = VpnHolding.PHONE_MULLVAD_KEEPALIVE) }
        val env = env()
        val skip = off + (ext + linked.map { it.spec } + ownSpecs).map { it.id }.filter { !NetRules.allows(ruleOf(it), env) }
        // running() keeps own nets whatever their switch says; the on list is what keeps them down.
        val nets = VpnHolding.running(ext, linked, ownSpecs, skip)
        engine.blockedBy = platform.otherVpn
        read(engine.apply(EngineWire.json.encodeToString(ApplyRequest.serializer(), ApplyRequest(nets = nets, on = nets.map { it.id } - skip))), ext)
    }

    /** Reads the engine's stats, and applies again when the device moved to another link. */
    fun poll() {
        val e = env()
        if (NetRules.sameLink(seen, e)) read(engine.stats(), core.store.specs())
        else { seen = e; apply() }
    }

    private fun read(line: String, ext: List<NetSpec>) {
        val r = EngineWire.json.decodeFromString(ControlReply.serializer(), line)
        stats = (r.nets + VpnHolding.offStubs(ext, off)).associateBy { it.id }
        blockedBy = r.blockedBy
    }

    fun toggle(id: String, on: Boolean) {
        off = if (on) off - id else off + id
        apply()
    }

    fun setRule(id: String, r: NetRule) {
        rules = rules + (id to r)
        apply()
    }

    /** Never on the Wi-Fi the device is on now; the words why not when it is on none. */
    fun addCurrent(id: String): String? {
        val ssid = env().takeIf { it.type == LinkType.WIFI }?.ssid ?: return "Not on a named Wi-Fi now."
        setRule(id, NetRules.never(ruleOf(id), ssid))
        return null
    }

    private fun add(o: OwnNet) {
        own = own + o
        apply()
    }

    /** A config given as QR text (or a file's text) as a new own net, or the words why not. */
    fun import(text: String?, base: String = "WireGuard"): String? = when (val s = WgQrImport.read(text)) {
        is WgScan.Refused -> s.words
        is WgScan.Config -> {
            val title = WgQrImport.freeName(own.map { it.title }, base)
            add(OwnNet(VpnHolding.newOwnId(title, nets().map { it.id }.toSet()), title, s.text))
            null
        }
    }

    /** The Mullvad add flow, run off the window's thread; [done] follows a new net. */
    fun mullvadAdd(done: () -> Unit) = MullvadAddState(flow, { thread(block = it) }) { a ->
        add(OwnNet(MullvadSetup.id(own.map { it.id }.toSet()), a.name, a.conf, a.link))
        done()
    }

    /** Asks ZalvoTix over the link for its servers' nets; the words why not when it says no. */
    fun linkZalvoTix(): String? {
        val me = platform.apps.first { it.pkg == VpnControl.VPN_PKG }
        val r = LinkWire.parseReply(zalvotix.answer(LinkWire.request(LinkRequest(VpnLink.M_SERVERS)), me.pkg, me.uid))
        if (r?.ok != true) return "ZalvoTix did not answer: ${r?.error}"
        linked = VpnHolding.withServerIds(r.nets, r.servers) + linked.filter { l -> r.nets.none { it.id == l.id } }
        apply()
        return null
    }

    /** Removes a net; a Mullvad one gives its device back first. Blocks on Mullvad's answer. */
    fun remove(id: String): String? {
        own.firstOrNull { it.id == id }?.mullvad?.let { m -> flow.forget(m)?.let { return it } }
        own = own.filterNot { it.id == id }
        linked = linked.filterNot { it.id == id }
        core.store.all().firstOrNull { it.netId == id }?.let { core.removeByPerson(it.ownerPackage, it.id) }
        off = off - id
        rules = rules - id
        apply()
        return null
    }

    fun optionsView(o: OwnNet) = stats[o.id].let { st ->
        MullvadOptionsView(o.mullvad!!, st?.features.orEmpty(), st?.daita, working, note, relayList?.let { MullvadSetup.countries(it.relays) })
    }

    private fun replace(o: OwnNet) {
        own = own.map { if (it.id == o.id) o else it }
        apply()
    }

    fun setBlock(o: OwnNet, block: List<String>) = replace(
        o.copy(
            conf = relayList?.let { MullvadSetup.withBlockers(o.conf, block, it.gateway4) } ?: MullvadSetup.withBlockers(o.conf, block),
            mullvad = o.mullvad!!.copy(block = block),
        ),
    )

    /** Settles the wanted options against the relay list, then runs them; or notes why not. */
    fun setOpts(o: OwnNet, want: MullvadOpts) = relays { list ->
        when (val r = MullvadPlan.resolve(want, list, o.mullvad!!.hostname, engine)) {
            is MullvadPlan.Result.Ok -> replace(o.copy(mullvad = o.mullvad.copy(opts = r.opts)))
            is MullvadPlan.Result.Err -> note = r.words
        }
    }

    fun loadCountries() = relays {}

    private fun relays(then: (MvRelayList) -> Unit) {
        working = true
        note = null
        thread {
            when (val l = relayList?.let { Mv.Ok(it) } ?: api.relays()) {
                is Mv.Err -> note = l.error.words
                is Mv.Ok -> { relayList = l.value; then(l.value) }
            }
            working = false
        }
    }

    private fun words(r: TunnelReply) = if (r.ok) listOfNotNull(r.state, r.tunnelId).joinToString(": ")
        else "${r.error}: ${r.text}" + (r.field?.let { " ($it)" } ?: "")

    /** An app under [uid] asks for, changes or removes a tunnel; a question goes to the person. */
    fun ask(uid: Int, f: TunnelFields, how: String) {
        val r = when (how) { "update" -> core.update(uid, f); "remove" -> core.remove(uid, f.id); else -> core.add(uid, f) }
        r.token?.let { asks = asks + it }
        answers = answers + (uid to words(r))
    }

    fun decide(p: PendingTunnel, allow: Boolean) {
        val r = if (allow) core.approve(p.token) else core.deny(p.token)
        asks = asks - p.token
        platform.apps.firstOrNull { it.pkg == p.pkg }?.let { answers = answers + (it.uid to words(r)) }
        changes++
    }

    /** An app under [uid] asks to use the VPN. */
    fun knock(uid: Int) {
        val pkg = platform.packagesForUid(uid).singleOrNull()
        val arg = appJson.encodeToString(EditionWire.Target.serializer(), EditionWire.Target(pkg?.let(platform::labelOf)))
        answers = answers + (uid to when (val d = door.check(pkg, uid, platform, arg)) {
            VpnDoor.Open -> "Let in"
            is VpnDoor.Closed -> {
                d.reply.allowToken?.let { doorAsks = doorAsks + (it to uid) }
                "Closed: ${d.reply.error}" + if (d.reply.allowToken != null) ", the person is asked" else ""
            }
        })
    }

    fun answerDoor(token: String, uid: Int, allow: Boolean) {
        val ok = allow && door.allow(token, platform, System.currentTimeMillis())
        if (!allow) door.notNow(token)
        doorAsks = doorAsks.filterNot { it.first == token }
        answers = answers + (uid to if (ok) "Allowed" else "Not allowed")
        changes++
    }

    fun disallow(pkg: String) {
        allowed.remove(pkg)
        changes++
    }
}
