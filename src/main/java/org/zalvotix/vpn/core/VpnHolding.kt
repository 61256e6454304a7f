/*
 * Turns the phone's own WireGuard configs into tunnel specs and merges them with the app-handed
 * and linked nets into the list the engine runs. A pasted config gets its id from newOwnId, then
 * ownSpec parses it, narrows routes through allowedFor, adds a DNS host route and applies the
 * Mullvad rules. running filters out switched-off ids before the merge, and drops a linked net
 * whenever any app-handed net shares its id, even one that is switched off. The object keeps no
 * state, and stateOf turns each net's stat into a lamp.
 */
package org.zalvotix.vpn.core

/**
 * The tunnel holding: the nets handed over by the app, the linked nets
 * and the phone's own WireGuard configs, all run by the same engine.
 * Pure logic, no Android deps: the translation of an own config into a
 * WireGuard spec, the "off" set, the four-state mapping and the id/slug
 * conventions.
 */
object VpnHolding {

    /** Id prefix of the phone's own WireGuard configs. */
    private const val OWN_PREFIX = "own-"

    /** Keepalive, in seconds, for the phone's Mullvad nets. */
    const val PHONE_MULLVAD_KEEPALIVE = 75

    /**
     * Any kind other than "backup", including kinds that are not servers, gets the ZalvoTix
     * server line.
     */
    fun serverLine(kind: String): String =
        if (kind == "backup") "Backup Server" else "Your ZalvoTix server"

    fun isServerKind(kind: String): Boolean = kind == "server" || kind == "backup"

    /**
     * Linked ids start with "srv-", so they never count as own.
     */
    fun isOwn(id: String) = id.startsWith(OWN_PREFIX)

    // --- ids and slugs ---

    /** Lowercase ascii letters, digits and dashes, for net ids. Every
     *  other character becomes a dash, runs of dashes collapse to one;
     *  at most 34 characters, and "x" when nothing is left. */
    fun slug(s: String): String =
        s.lowercase().map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
            .joinToString("").replace(Regex("-+"), "-").trim('-').take(34)
            .ifEmpty { "x" }

    /** A fresh id for a pasted config, not in [taken]: the slug itself,
     *  else the first free numbered form from -2 to -99. */
    fun newOwnId(name: String, taken: Set<String>): String {
        // Example: name "My Net!" slugs to "my-net" and gives base "own-my-net".
        val base = OWN_PREFIX + slug(name)
        if (base !in taken) return base
        // If "own-my-net" is taken, the result is "own-my-net-2". If every form up to -99 is
        // taken, first throws NoSuchElementException.
        return (2..99)
            .map { "$base-$it" }.first { it !in taken }
    }

    /** The id of a ZalvoTix-linked net. */
    fun linkedNetId(localId: String) = "srv-" + slug(localId)

    /** Writes each server's id onto the linked net it answers for.
     *  Servers without an id are skipped; nets already carrying that id
     *  are returned unchanged. */
    fun withServerIds(linked: List<LinkedNet>, servers: List<LinkServer>): List<LinkedNet> {
        // With associate, the last server wins when two server ids slug to the same net id.
        val byNet = servers
            .filter { !it.serverId.isNullOrBlank() }
            .associate { linkedNetId(it.id) to it.serverId!!.trim() }
        return linked.map { l ->
            val sid = byNet[l.id]
            // An unchanged net is returned as the same object, not as a copy.
            if (sid == null || l.spec.serverId == sid) l
            else l.copy(spec = l.spec.copy(serverId = sid))
        }
    }

    // --- own config → tunnel spec ---

    /** The tunnel spec for an own config, or null when the config can't
     *  be parsed or has no private key. */
    fun ownSpec(
        o: OwnNet,
        localStays: Boolean = true,
        mullvadKeepalive: Int? = null  // raises short keepalives on Mullvad nets; null leaves them
    ): NetSpec? {
        val conf = WgConfFile.parse(o.conf) ?: return null
        val key = conf.privateKey ?: return null
        // Only the first DNS server is used, and only under a full tunnel. Otherwise dns stays
        // null and no DNS route is added.
        val dns = conf.dns.firstOrNull()
            .takeIf { conf.fullTunnel }?.let { NetDnsSpec(listOf(it), pinVia = true) }
        var peers = conf.peers.map {
            it.copy(allowedIps = allowedFor(conf, localStays, it.allowedIps))
        }
        // A DNS server no peer routes gets a host route on each peer
        if (dns != null) {
            // This runs after allowedFor, so a peer whose full route was narrowed may no longer
            // cover the DNS server.
            val ps = Prefix.parse(dns.servers[0])
            if (ps != null && peers.none { p -> p.allowedIps.any { Prefix.parse(it)?.contains(ps) == true } })
                peers = peers.map { p -> p.copy(allowedIps = p.allowedIps + "${dns.servers[0]}/${if (ps.v6) 128 else 32}") }
        }
        // Example with 75: a keepalive of 25 becomes 75, while 0 (off) and 120 stay as they are.
        if (mullvadKeepalive != null && o.mullvad != null) peers = peers.map { p ->
            if (p.keepalive in 1 until mullvadKeepalive) p.copy(keepalive = mullvadKeepalive)
            else p
        }
        // This is null when the net has no Mullvad data or its options are not active, which skips
        // the port and MTU rules below.
        val mullvad = o.mullvad?.opts?.takeIf { it.active() }?.let(MullvadPlan::engine)
        // With an entry hop, every peer endpoint is pointed at port 51820
        if (mullvad?.entry != null) {
            peers = peers.map { p ->
                p.copy(endpoint = p.endpoint?.substringBeforeLast(':')?.let { "$it:51820" })
            }
        }
        // Mullvad extras (entry hop, obfuscation, auto) cap the MTU at 1280
        val mtu = if (mullvad != null &&
            (mullvad.entry != null || mullvad.fixedObfs != null || mullvad.autoObfs.isNotEmpty())
        ) minOf(conf.mtu ?: 1420, 1280) else conf.mtu
        return NetSpec(o.id, key, conf.addresses, peers, mtu, dns, conf.fullTunnel, mullvad)
    }

    /** The allowedIps of a config's peer, trimmed and without blanks.
     *  Under a full tunnel with [localStays], 0.0.0.0/0 is replaced by
     *  its remainder after Prefix.LOCAL4 and ::/0 by its remainder after
     *  Prefix.LOCAL6; otherwise the list keeps its literal meaning. */
    private fun allowedFor(conf: WgConfFile, localStays: Boolean, list: List<String>): List<String> {
        val a = list.map { it.trim() }.filter { it.isNotEmpty() }
        if (!conf.fullTunnel || !localStays) return a
        val v4 = if ("0.0.0.0/0" in a)
            Prefix.subtract(listOf(Prefix.parse("0.0.0.0/0")!!), Prefix.LOCAL4).map { it.toString() }
        else emptyList()
        val v6 = if ("::/0" in a)
            Prefix.subtract(listOf(Prefix.parse("::/0")!!), Prefix.LOCAL6).map { it.toString() }
        else emptyList()
        return a.filter { it != "0.0.0.0/0" && it != "::/0" } + v4 + v6
    }

    /** The merge: the app-handed nets, then the own nets whose id none
     *  of them already uses. */
    fun effective(fromApp: List<NetSpec>, own: List<NetSpec>): List<NetSpec> {
        // On an id clash the app-handed net wins. Duplicate ids within own are not removed.
        val ids = fromApp.mapTo(HashSet()) { it.id }
        return fromApp + own.filter { it.id !in ids }
    }

    /** What the tunnel runs: app-handed and linked nets not switched off
     *  (linked ones only when no app-handed net has their id), plus the
     *  own nets, merged by [effective]. */
    fun running(
        fromApp: List<NetSpec>, linked: List<LinkedNet>,
        own: List<NetSpec>, off: Set<String>
    ): List<NetSpec> = effective(
        fromApp.filter { it.id !in off },
        linked.filter { it.id !in off && fromApp.none { a -> a.id == it.id } }.map { it.spec } + own
    )

    /** State stubs for the requested nets that are switched off, so the
     *  entry shows why. */
    fun offStubs(requested: List<NetSpec>, off: Set<String>): List<NetStat> =
        requested.filter { it.id in off }
            .map { NetStat(it.id, false, "Switched off in LibreVPN") }

    // --- the four-state mapping ---

    /** One row's lamp. `now`, `since` and `handshake` are epoch seconds.
     *  - no stat = OFF
     *  - connecting, or no answer yet within 20 s of start = CONNECTING
     *  - an error = CANT_START
     *  - a handshake within the last 180 s = CONNECTED
     *  - otherwise NOT_ANSWERING */
    fun stateOf(st: NetStat?, now: Long): VpnState = when {
        st == null -> VpnState.OFF
        // The checks run in order, so connecting outranks an error and an error outranks a recent
        // handshake.
        st.connecting -> VpnState.CONNECTING
        !st.error.isNullOrBlank() -> VpnState.CANT_START
        // Example: with now 1000, a handshake at 900 is 100 s old, which is under 180, so the net
        // is CONNECTED.
        st.handshake > 0 && now - st.handshake < 180 -> VpnState.CONNECTED
        // This is also reached when the handshake is stale. With now 1000, a since of 990 gives
        // CONNECTING and a since of 900 gives NOT_ANSWERING.
        now - st.since < 20 -> VpnState.CONNECTING
        else -> VpnState.NOT_ANSWERING
    }
}
