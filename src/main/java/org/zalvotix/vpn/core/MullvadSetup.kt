/*
 * Picks a Mullvad relay for a country and writes the WireGuard configuration text for it. fastest
 * narrows the list with inCountry and sample, times the sampled servers through the MvProbe, and
 * falls back to suggested. conf builds the file, and the DNS address in it comes from dnsFor,
 * which sums the BLOCKERS bits for the blocker names given; withBlockers runs that same step over
 * an existing file. id hands out "mullvad", then "mullvad-2" onward, skipping taken ids.
 */
package org.zalvotix.vpn.core

/**
 * Turns Mullvad's relays and device into a plain WireGuard tunnel file.
 *
 * Every choice made here is visible in the file that is built, so it can
 * be changed afterwards: the DNS line is what blocking is made of, and the
 * endpoint is which server the tunnel uses.
 */
object MullvadSetup {

    /** The id a tunnel imported from Mullvad carries. */
    const val ID_PREFIX = "mullvad"

    /**
     * Probe a sample of the country's servers and pick the one that answers
     * fastest, ties broken by hostname.
     *
     * If the probe fails or no sampled server answers, the list's own
     * suggestion is used instead. Returns null only when the country has no
     * servers.
     */
    fun fastest(list: List<MvRelay>, code: String, probe: MvProbe, sample: Int = 8): MvRelay? {
        val servers = inCountry(list, code)
        if (servers.isEmpty()) return null
        val picked = sample(servers, sample)
        // A probe that throws counts as one where no server answered, so the fallback below still
        // applies.
        val rtt = runCatching { probe.rtts(picked) }.getOrElse { emptyMap() }
        // Servers missing from the timing map are dropped before comparing; if none remain,
        // minWithOrNull gives null and suggested chooses by ownership instead.
        return picked
            .filter { rtt.containsKey(it.hostname) }
            .minWithOrNull(compareBy<MvRelay> { rtt.getValue(it.hostname) }.thenBy { it.hostname })
            ?: suggested(list, code)
    }

    /**
     * Servers spread evenly across a list, in a stable order by hostname.
     */
    fun sample(relays: List<MvRelay>, n: Int): List<MvRelay> {
        val ordered = relays.sortedBy { it.hostname }
        // Takes index i*size/n for each i in 0 until n, so 20 servers with n of 8 give indices 0,
        // 2, 5, 7, 10, 12, 15 and 17.
        return if (ordered.size <= n) ordered
        else (0 until n).map { ordered[it * ordered.size / n] }
    }

    /** The countries the servers exist in, alphabetically. */
    fun countries(list: List<MvRelay>): List<MvCountry> =
        list.groupBy { it.countryCode }
            .map { (code, rs) -> MvCountry(code, rs.first().country, rs.size) }
            .sortedBy { it.name }

    /** The servers in one country, sorted by city, then hostname. */
    fun inCountry(list: List<MvRelay>, code: String): List<MvRelay> =
        list.filter { it.countryCode == code }.sortedWith(compareBy({ it.city }, { it.hostname }))

    /**
     * The default pick for a country: owned servers come before rented ones,
     * and the hostname makes the answer the same every time.
     */
    fun suggested(list: List<MvRelay>, code: String): MvRelay? =
        inCountry(list, code)
            .sortedWith(compareByDescending<MvRelay> { it.owned }.thenBy { it.hostname })
            .firstOrNull()

    /** The DNS address for the chosen blockers, or the gateway when none is chosen. */
    fun dnsFor(block: Collection<String>, gateway: String = "10.64.0.1"): String {
        // Each blocker counts once however often its name appears, and names not in BLOCKERS add
        // nothing; ads and malware give 1 + 4 = 5.
        val bits = BLOCKERS.filter { it.first in block }.sumOf { it.second }
        // With no known blocker the gateway is returned unchanged; otherwise the sum becomes the
        // last part of the address, so 5 yields 100.64.0.5.
        return if (bits == 0) gateway else "100.64.0.$bits"
    }

    /** The WireGuard configuration for this device and relay. */
    fun conf(
        privateKey: String,
        dev: MvDevice,
        relay: MvRelay,
        list: MvRelayList,
        block: Collection<String> = emptyList(),
    ): String = buildString {
        append("[Interface]\n")
        append("PrivateKey = $privateKey\n")
        // Missing addresses are left out, so a device with only an IPv4 address gets a single
        // entry and no comma.
        append("Address = ${listOfNotNull(dev.ipv4, dev.ipv6).joinToString(", ")}\n")
        append("DNS = ${dnsFor(block, list.gateway4)}\n")
        append("MTU = 1380\n\n")
        append("[Peer]\n")
        append("PublicKey = ${relay.publicKey}\n")
        append("AllowedIPs = 0.0.0.0/0, ::/0\n")
        append("Endpoint = ${relay.ip}:${list.port}\n")
        append("PersistentKeepalive = 25\n")
    }

    /**
     * Set the DNS line again. Blocking is nothing but that one line, so an
     * existing file can be switched to other blockers on its own.
     */
    fun withBlockers(conf: String, block: Collection<String>, gateway: String = "10.64.0.1"): String {
        val line = "DNS = ${dnsFor(block, gateway)}"
        // Every line starting with DNS in any case and holding an equals sign is replaced; a file
        // without one gets no DNS line added, and line breaks come back as plain newlines.
        return conf.lines().joinToString("\n") { l ->
            if (l.trim().startsWith("DNS", true) && '=' in l) line else l
        }
    }

    /** The id this tunnel records, given the ones already taken. */
    fun id(taken: Set<String>): String =
        if (ID_PREFIX !in taken) ID_PREFIX
        else (2..99).map { "$ID_PREFIX-$it" }.first { it !in taken }

    /** Whether this tunnel id is one given to a Mullvad tunnel. */
    fun isMullvad(id: String): Boolean = id == ID_PREFIX || id.startsWith("$ID_PREFIX-")

    /** The blocker names and the bit each one sets. */
    val BLOCKERS = listOf(
        "ads" to 1, "trackers" to 2, "malware" to 4,
        "adult" to 8, "gambling" to 16, "social" to 32,
    )
}
