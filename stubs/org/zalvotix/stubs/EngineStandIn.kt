/*
 * Stand-in for the VPN engine, the device part that runs WireGuard nets: it takes apply lines
 * (ApplyRequest over EngineWire.json), brings the named nets up in name only and answers with
 * ControlReply lines of their state and traffic. No packet is sent; it also times relays for
 * MvProbe with a plain reachability check.
 */
package org.zalvotix.stubs

import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import org.zalvotix.vpn.core.ApplyRequest
import org.zalvotix.vpn.core.ControlReply
import org.zalvotix.vpn.core.DaitaStat
import org.zalvotix.vpn.core.EngineWire
import org.zalvotix.vpn.core.MvProbe
import org.zalvotix.vpn.core.MvRelay
import org.zalvotix.vpn.core.NetSpec
import org.zalvotix.vpn.core.NetStat

/**
 * Brings a net up when an apply names it in `on`: it is connecting for its first [connectSecs],
 * then shakes hands every two minutes and counts traffic for each second up. A net with no peer
 * endpoint can't start. While [blockedBy] names another VPN app, nothing runs.
 */
class EngineStandIn(
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val connectSecs: Long = 2,
) : MvProbe {
    @Volatile var blockedBy: String? = null
    private val up = LinkedHashMap<String, Pair<NetSpec, Long>>()

    /** Applies one [ApplyRequest] line; answers with the stats of what now runs. */
    fun apply(line: String): String = synchronized(up) {
        val req = EngineWire.json.decodeFromString(ApplyRequest.serializer(), line)
        val want = if (blockedBy != null) emptyList() else req.nets.filter { it.id in req.on }
        up.keys.retainAll(want.map { it.id }.toSet())
        // A net whose spec changed starts again; an unchanged one keeps its uptime.
        want.forEach { n -> if (up[n.id]?.first != n) up[n.id] = n to clock() }
        reply()
    }

    /** The stats of what runs now, as a [ControlReply] line. */
    fun stats(): String = synchronized(up) { reply() }

    private fun reply(): String {
        val now = clock()
        val nets = up.values.map { (n, since) -> stat(n, since, now) }
        val r = blockedBy?.let { ControlReply(false, "blocked", blockedBy = it) } ?: ControlReply(true, nets = nets)
        return EngineWire.json.encodeToString(ControlReply.serializer(), r)
    }

    private fun stat(n: NetSpec, since: Long, now: Long): NetStat {
        val secs = now - since
        if (n.peers.all { it.endpoint.isNullOrBlank() }) return NetStat(n.id, error = "No peer to reach", since = since)
        if (secs < connectSecs) return NetStat(n.id, connecting = true, since = since)
        val m = n.mullvad
        val features = listOfNotNull(
            "multihop".takeIf { m?.entry != null }, "quantum".takeIf { m?.quantum == true },
            "daita".takeIf { m?.daita == true }, m?.fixedObfs?.kind,
        )
        return NetStat(
            n.id, handshake = now - (secs - connectSecs) % 120, since = since,
            rx = secs * 1400, tx = secs * 600, features = features,
            daita = if (m?.daita == true) DaitaStat(secs * 3, secs) else null,
        )
    }

    /** Asks each relay at once whether it answers within [timeoutMs]; the ones that do, with their time. */
    override fun rtts(relays: List<MvRelay>): Map<String, Long> =
        relays.map { r ->
            CompletableFuture.supplyAsync {
                val t = System.nanoTime()
                val ok = runCatching { InetAddress.getByName(r.ip).isReachable(timeoutMs) }.getOrDefault(false)
                if (ok) r.hostname to (System.nanoTime() - t) / 1_000_000 else null
            }
        }.mapNotNull { it.join() }.toMap()

    private val timeoutMs = 300
}
