/*
 * Turns wanted Mullvad options and a relay list into settled options. resolve finds the exit by
 * hostname and picks or keeps an entry relay, either for multihop or as a DAITA server placed in
 * front. It then builds Shadowsocks or UDP-over-TCP targets aimed at the entry if there is one,
 * else at the exit. Entry choice goes through resolveQuickest, which asks the probe for round-trip
 * times over a sample and falls back to ownership and name order. Settled options are later mapped
 * to a NetMullvad, and feature tags are formatted for display.
 */
package org.zalvotix.vpn.core

import kotlin.random.Random

/*
 * MullvadPlan — settles the entry server and obfuscation for a Mullvad
 * network, given the exit server and the wanted options.
 */
object MullvadPlan {
    /**
     * Ok carries the settled options; Err carries a user-facing sentence saying why resolution
     * stopped.
     */
    sealed class Result {
        class Ok(val opts: MullvadOpts) : Result()
        class Err(val words: String) : Result()
    }

    fun engine(o: MullvadOpts): NetMullvad = NetMullvad(
        entry = o.entry?.let { NetHop(it.publicKey, "${it.ip}:${it.port}") },
        quantum = o.quantum,
        daita = o.daita,
        fixedObfs = o.fixedObfs,
        autoObfs = o.autoObfs,
    )

    // Ports offered for UDP-over-TCP.
    val UDP2TCP_PORTS = listOf(80, 443, 5001)

    /**
     * Copies the relay's identity and address, but the port comes from the caller, which in
     * resolve is the list-wide port.
     */
    private fun picked(r: MvRelay, port: Int) = MvPicked(
        hostname = r.hostname, countryCode = r.countryCode, country = r.country,
        city = r.city, publicKey = r.publicKey, ip = r.ip, port = port,
    )

    /**
     * When the relay has Shadowsocks addresses, one is chosen at random and paired with a random
     * port in 1024..65535, since nextInt excludes its upper bound. Otherwise a port is drawn
     * uniformly across the list's port ranges on the relay's own ip, giving null when no usable
     * range exists.
     */
    fun shadowsocksTarget(direct: MvRelay, list: MvRelayList, rnd: Random = Random.Default): NetObfs? = if (direct.ssAddrs.isNotEmpty()) {
            NetObfs("shadowsocks", "${direct.ssAddrs[rnd.nextInt(direct.ssAddrs.size)]}:${rnd.nextInt(1024, 65536)}")
        } else {
            // Drops inverted ranges, whose size would be zero or negative and would skew the draw.
            val ranges = list.ssPorts.filter { it.first <= it.last }
            if (ranges.isEmpty()) null
            else {
                // r is an offset into all ranges laid end to end. Ranges 100..101 and 200..202
                // give 5 ports, and r=3 skips the 2 ports of the first range and lands on 201.
                var r = rnd.nextInt(ranges.sumOf { it.last - it.first + 1 })
                var port = -1
                for (range in ranges) {
                    val n = range.last - range.first + 1
                    if (r < n) { port = range.first + r; break }
                    r -= n
                }
                // port stays -1 only when no range took the offset.
                if (port < 0) null else NetObfs("shadowsocks", "${direct.ip}:$port")
            }
        }

    /**
     * Uses the relay's plain ip with port 443 by default, one of UDP2TCP_PORTS.
     */
    fun udp2tcpTarget(direct: MvRelay, port: Int = 443): NetObfs =
        NetObfs("udp2tcp", "${direct.ip}:$port")

    /*
     * Resolves the wanted options against the relay list for the exit
     * server `exitHost`. Returns the options to use, or why they can't
     * be used.
     */
    fun resolve(
        want: MullvadOpts,
        list: MvRelayList,
        exitHost: String,
        probe: MvProbe,
        rnd: Random = Random.Default,
    ): Result {
        val exit = list.relays.firstOrNull { it.hostname == exitHost }
            ?: return Result.Err(
                "This server is no longer in Mullvad's list. Add the " +
                    "network again to pick another.",
            )

        /*
         * Multihop with no entry host or country: resolve as a single
         * hop, then turn multihop back on with no entry set.
         */
        if (want.multihop && want.entryHost == null && want.entryCountry == null) {
            // The recursive call has multihop off, so it cannot reenter this branch. Any DAITA
            // front server it picks stays as the entry; only the entry country and host are
            // cleared.
            val flat = resolve(want.copy(multihop = false), list, exitHost, probe, rnd)
            return if (flat is Result.Ok) {
                Result.Ok(
                    flat.opts.copy(
                        multihop = true,
                        entryCountry = null,
                        entryHost = null,
                    ),
                )
            } else {
                flat
            }
        }

        var entry: MvRelay? = null
        var smart = false

        if (want.multihop) {
            /*
             * Multihop. Use the named entry host if it is in the list,
             * otherwise the quickest server in the entry country.
             */
            entry = want.entryHost?.let { h ->
                list.relays.firstOrNull { it.hostname == h }
            } ?: want.entryCountry?.let { c ->
                resolveQuickest(
                    probe,
                    list.relays.filter {
                        // Candidates exclude the exit and, when DAITA is wanted, relays without
                        // it, so a country pick already passes the checks below.
                        it.countryCode == c &&
                            it.hostname != exitHost &&
                            (!want.daita || it.daita)
                    },
                )
            }
            // Null means neither the named host nor the country yielded a relay, and the DAITA
            // message covers the case where that filter emptied the country.
            if (entry == null) {
                return Result.Err(
                    if (want.daita) "Pick an entry country with DAITA servers."
                    else "Pick the country to go in through.",
                )
            }
            // Entry and exit must differ.
            if (entry.hostname == exitHost) {
                return Result.Err(
                    "The entry and exit servers must be different. " +
                        "Pick another entry.",
                )
            }
            // The entry must itself support DAITA
            if (want.daita && !entry.daita) {
                return Result.Err(
                    "The entry server has to support DAITA. Pick another entry.",
                )
            }
        } else if (want.daita && !exit.daita) {
            /*
             * DAITA on a server that can't do it: put the quickest DAITA
             * server in front, from the exit's country if there is one.
             */
            if (want.directOnly) {
                return Result.Err(
                    "This server can't do DAITA, and Direct only is on. Turn " +
                        "Direct only off, or add the network again on a DAITA server.",
                )
            }
            // DAITA relays in the exit's country are preferred; if there are none, any DAITA relay
            // other than the exit is allowed.
            val hops = list.relays
                .filter { it.daita && it.hostname != exit.hostname }
                .filter { it.countryCode == exit.countryCode }
                .ifEmpty { list.relays.filter { it.daita && it.hostname != exit.hostname } }
            entry = resolveQuickest(probe, hops)
                ?: return Result.Err(
                    "Mullvad has no DAITA server to put in front of this one right now.",
                )
            // smart is true only for an entry chosen here rather than by the user.
            smart = true
        }

        // The server the obfuscator targets
        val direct = entry ?: exit

        // At most one of fixed and auto is set, and any other obfs value leaves both empty.
        var fixed: NetObfs? = null
        var auto: List<NetObfs> = emptyList()
        when (want.obfs) {
            "shadowsocks" -> {
                // A forced Shadowsocks choice fails the whole resolution when no target exists,
                // while Automatic just omits it.
                fixed = shadowsocksTarget(direct, list, rnd)
                    ?: return Result.Err(
                        "This server has no Shadowsocks address. Pick UDP-over-TCP or Automatic.",
                    )
            }
            "udp2tcp" -> fixed = udp2tcpTarget(direct)
            "auto" -> {
                // Shadowsocks first, then UDP-over-TCP.
                auto = listOfNotNull(
                    shadowsocksTarget(direct, list, rnd),
                    udp2tcpTarget(direct),
                )
            }
        }

        // For a single-hop exit with a DAITA front, the result keeps multihop false with the entry
        // set and entryCountry null.
        return Result.Ok(
            want.copy(
                entry = entry?.let { picked(it, list.port) },
                smart = smart,
                fixedObfs = fixed,
                autoObfs = auto,
                // Without a wanted entry country, a multihop keeps the
                // entry server's country.
                entryCountry = want.entryCountry ?: if (want.multihop) entry?.countryCode else null,
                entryHost = want.entryHost,
            ),
        )
    }

    /*
     * Readable names of a running tunnel's features.
     */
    fun runningWords(features: List<String>): String? = if (features.isEmpty()) {
            null
        } else {
            // Known tags get display names joined by a middle dot, so ["daita","quantum"] gives
            // "DAITA · Quantum-resistant"; unknown tags pass through unchanged.
            features.joinToString(" \u00b7 ") { word ->
                when (word) {
                    "daita" -> "DAITA"
                    "quantum" -> "Quantum-resistant"
                    "multihop" -> "Multihop"
                    "shadowsocks" -> "Shadowsocks"
                    "udp2tcp" -> "UDP-over-TCP"
                    else -> word
                }
            }
        }

    private fun resolveQuickest(probe: MvProbe, hops: List<MvRelay>): MvRelay? {
        // Probe a sample; without answers, prefer owned servers, then by name.
        val pool = MullvadSetup.sample(hops, 8)
        // A throwing probe counts as no answers, so selection falls back instead of failing.
        val rtt = runCatching { probe.rtts(pool) }.getOrDefault(emptyMap())
        // Among answered relays the lowest time wins, with ties broken by hostname. The fallback
        // ranks all hops, not just the sample, with owned relays first.
        return pool.filter { it.hostname in rtt }
            .minWithOrNull(compareBy<MvRelay> { rtt.getValue(it.hostname) }.thenBy { it.hostname })
            ?: hops.sortedWith(compareByDescending<MvRelay> { it.owned }.thenBy { it.hostname }).firstOrNull()
    }
}
