/*
 * Checks tunnel settings given as text and turns them into normalized strings. The small parsers
 * for addresses, routes, endpoints and domains each return a cleaned value or null. `validate`
 * runs them field by field and stops at the first failure, returning a `Bad` that names the field,
 * or else an `Ok` holding a `Clean` record. Every range comparison goes through `Prefix` and the
 * fixed `FORBIDDEN` list. `overlap` and `widens` are separate steps that `validate` does not call:
 * one compares cleaned ranges with other owners' ranges, the other compares them with an existing
 * tunnel.
 */
package org.zalvotix.vpn.core

/**
 * The rules for external tunnels ([ExternalTunnel]).
 *
 * The checks only ever LOOK; nothing here builds or changes a tunnel.
 */
object TunnelChecks {

    /** Known values for the icon name; anything else falls back to "shield". */
    val ICONS = setOf("shield", "staff", "users", "home", "globe", "server", "work", "key", "phone", "cloud")

    /** How many tunnels one owner may enter. */
    const val MAX_PER_OWNER = 8

    /** How many tunnels may exist at all. */
    const val MAX_TOTAL = 16

    /**
     * The first character must be a letter or digit, and up to 31 more may follow, so ids are 1 to
     * 32 characters; `matches` requires the whole string to fit.
     */
    private val ID = Regex("[a-z0-9][a-z0-9_-]{0,31}")

    // DNS label rules: letters, digits, hyphen, no hyphen at either
    // end, at most 63 characters each, dots between.
    private val HOST = Regex(
        "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?" +
            "(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*",
    )

    // Domain: lowercase, written out, two or more labels.
    private val DOMAIN = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+")

    /**
     * Ranges a tunnel may never claim or overlap: this network, loopback,
     * link-local, reserved and multicast space.
     */
    private val FORBIDDEN: List<Prefix> = listOf(
        "0.0.0.0/8",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "192.0.0.0/24",
        "224.0.0.0/3",  // multicast, class E, broadcast
        "::1/128",
        "fe80::/10",
        "ff00::/8",
    ).map { Prefix.parse(it)!! }

    /**
     * Every validation failure shares the BAD_REQUEST error; only the field name and message
     * differ.
     */
    private fun bad(field: String, message: String) = Checked.Bad(TunnelError.BAD_REQUEST, field, message)

    /** Text fields: non-blank, reasonably short, no control characters. */
    private fun clean(value: String?, max: Int): String? =
        value?.trim()?.takeIf { it.isNotEmpty() && it.length <= max && it.none(Char::isISOControl) }

    /** An IP address with an optional prefix length ("100.88.0.12/32"); on success it
     *  comes back with its length (`100.88.0.12/32`), the full length if none was given. */
    fun address(value: String): String? {
        val raw = value.trim()
        val ip = raw.substringBefore('/')
        // Only the part before the slash is parsed here, so a length like "/abc" cannot cause a
        // parse failure at this step.
        val parsed = Prefix.parse(ip) ?: return null
        // A slash with a non-numeric length rejects the input, while no slash takes `parsed.bits`
        // as the length.
        val len = if (raw.contains('/')) raw.substringAfter('/').toIntOrNull() ?: return null else parsed.bits
        if (len < 1 || len > parsed.bits) return null
        if (FORBIDDEN.any { it.overlaps(parsed) }) return null
        if (ip == "0.0.0.0" || ip == "::") return null
        // The address text is returned as typed, after trimming; it is not reformatted by
        // `Prefix`.
        return "$ip/$len"
    }

    /** Is `ip` covered by any of `ranges`? Entries that do not parse never match. */
    fun inside(ip: String, ranges: List<String>): Boolean {
        val p = Prefix.parse(ip) ?: return false
        // Entries in `ranges` are parsed on each call, and the first range containing the address
        // ends the search.
        return ranges.any { Prefix.parse(it)?.contains(p) == true }
    }

    /** A route this can own: at most /8 wide (/32 for IPv6) and free of forbidden ranges. */
    fun range(value: String): String? {
        val p = Prefix.parse(value) ?: return null
        if (p.bits < if (p.v6) 32 else 8) return null
        if (FORBIDDEN.any { it.overlaps(p) }) return null
        // The result is the text form produced by `Prefix`, not the caller's text.
        return p.toString()
    }

    /** `host:port`. IPv6 comes in brackets (`[2001:db8::1]:51820`) — a naked
     *  address would be ambiguous with the port. */
    fun endpoint(value: String): String? {
        val raw = value.trim()
        val host: String
        val portText: String
        if (raw.startsWith("[")) {
            host = raw.substringAfter('[').substringBefore(']')
            // If there is no "]:", the port text is empty and `toIntOrNull` rejects it below.
            portText = raw.substringAfter("]:", "")
            // The host inside the brackets must parse as IPv6 and contain a colon; a bracketed
            // IPv4 address fails here.
            if (Prefix.parse(host)?.v6 != true || ':' !in host) return null
        } else {
            // The split happens at the last colon, so an unbracketed IPv6 address keeps colons in
            // the host and fails `HOST`; no colon at all gives an empty host.
            host = raw.substringBeforeLast(':', "")
            portText = raw.substringAfterLast(':', "")
            if (host.isEmpty() || !HOST.matches(host)) return null
        }
        val port = portText.toIntOrNull() ?: return null
        if (port !in 1..65535) return null
        // The port is rebuilt from the parsed number, so "vpn.example.com:080" comes back as
        // "vpn.example.com:80".
        return if (raw.startsWith("[")) "[$host]:$port" else "$host:$port"
    }

    /** A domain name, lowercased. A leading `*.` or `.` and trailing dots are removed. */
    fun domain(value: String): String? {
        // For example, " *.Example.NET. " becomes "example.net".
        val d = value.trim().lowercase().removePrefix("*.").removePrefix(".").trimEnd('.')
        // `DOMAIN` needs at least two labels, so "localhost" is rejected; 253 is the total length
        // cap.
        if (d.length > 253 || !DOMAIN.matches(d)) return null
        return d
    }

    /**
     * Checks and cleans up a tunnel application.
     *
     * Overlaps with other owners' tunnels are not part of this; see `overlap()`.
     */
    fun validate(f: TunnelFields): Checked {
        val id = f.id?.trim()?.takeIf(ID::matches)
            ?: return bad("id", "The id is 1 to 32 characters of a-z, 0-9, _ and -.")
        val name = clean(f.name, 40)
            ?: return bad("name", "The name is 1 to 40 characters.")
        // A missing or unknown icon is not an error; it silently becomes "shield".
        val icon = f.icon?.trim()?.lowercase().let { if (it != null && it in ICONS) it else "shield" }

        val address = f.address?.let(::address)
            ?: return bad("address", "The address is an IP address with its length, like 100.88.44.10/32.")

        val privateKey = f.privateKey?.trim()?.takeIf(Wg::validKey)
            ?: return bad("privateKey", "The private key is 44 characters of base64 (32 bytes).")
        val serverPublicKey = f.serverPublicKey?.trim()?.takeIf(Wg::validKey)
            ?: return bad("serverPublicKey", "The server's public key is 44 characters of base64 (32 bytes).")
        // A blank preshared key counts as absent, but any non-blank value must pass `Wg.validKey`.
        val preshared = f.presharedKey?.trim()?.takeIf(String::isNotEmpty)
            ?.also { if (!Wg.validKey(it)) return bad("presharedKey", "The preshared key is 44 characters of base64 (32 bytes).") }
        val endpoint = f.endpoint?.let(::endpoint)
            ?: return bad("endpoint", "The endpoint is host:port, like vpn.example.com:51820.")

        // The `return` inside `map` leaves `validate` itself, so the first bad range ends the
        // check. Because `distinct` runs after normalization, two entries that normalize to the
        // same text count once.
        val ranges = f.allowedIps?.takeIf { it.isNotEmpty() && it.size <= 8 }
            ?.map { r -> range(r) ?: return bad("allowedIps", "\"${r.take(60)}\" is not a range this can route (no default route, nothing broader than /8, no loopback or multicast).") }
            ?.distinct()
            ?: return bad("allowedIps", "Give 1 to 8 ranges, like 100.88.44.0/24.")

        // A missing keepalive defaults to 25, and 0 is allowed.
        val keepalive = f.keepalive ?: 25
        if (keepalive !in 0..3600) return bad("keepalive", "The keepalive is 0 to 3600 seconds.")
        val mtu = f.mtu
        if (mtu != null && mtu !in 1280..1500) return bad("mtu", "The MTU is 1280 to 1500.")

        val dnsServer = f.dnsServer?.trim()?.takeIf(String::isNotEmpty)
        // An absent domain list becomes empty, and the first bad entry returns at once.
        val dnsDomains = (f.dnsDomains ?: emptyList())
            .map { d -> domain(d) ?: return bad("dnsDomains", "\"${d.take(60)}\" is not a domain name with at least two parts, like example.net.") }
            .distinct()
        // The limit applies after duplicates are removed, so 20 entries with 4 distinct domains
        // pass.
        if (dnsDomains.size > 16) return bad("dnsDomains", "Give at most 16 domains.")
        if (dnsServer != null) {
            val p = Prefix.parse(dnsServer)
            if (p == null || p.v6 || p.bits != 32 || '/' in dnsServer)
                return bad("dnsServer", "The DNS server is one IPv4 address.")
            if (!inside(dnsServer, ranges))
                return bad("dnsServer", "The DNS server must lie inside the ranges that go through the tunnel.")
            // The DNS server and its domains must be given together or left out together.
            if (dnsDomains.isEmpty())
                return bad("dnsDomains", "Give the domains the DNS server answers.")
        } else if (dnsDomains.isNotEmpty()) {
            return bad("dnsServer", "Give the DNS server for those domains.")
        }

        return Checked.Ok(
            Clean(id, name, icon, address, privateKey, serverPublicKey, preshared, endpoint, ranges, keepalive, mtu, dnsServer, dnsDomains),
        )
    }

    /**
     * Does anything in `mine` claim a route that belongs to ANOTHER owner's
     * tunnel? Returns the first such range of `mine`, or null. Ranges of
     * `used` that belong to `owner` are skipped.
     */
    fun overlap(owner: String, mine: List<String>, used: List<UsedRange>): String? {
        for (m in mine) {
            val pm = Prefix.parse(m) ?: continue
            for (u in used) {
                // Ranges from the same owner are skipped, so a tunnel being edited does not
                // collide with that owner's own routes.
                if (u.owner == owner) continue
                val pu = Prefix.parse(u.range) ?: continue
                // The result is the first range in `mine` order that overlaps; ranges that do not
                // parse on either side are ignored.
                if (pm.overlaps(pu)) return m
            }
        }
        return null
    }

    /**
     * Is `new` an enlargement of `old`?
     *
     * Only reach counts: ranges not covered by the old ones, a new DNS server,
     * or domains outside the old ones.
     */
    fun widens(old: ExternalTunnel, new: Clean): Boolean {
        val oldRanges = old.allowedIps.mapNotNull(Prefix::parse)
        if (new.allowedIps.any { n ->
                val p = Prefix.parse(n) ?: return@any true
                oldRanges.none { it.contains(p) }
            }) return true
        // Dropping or keeping the DNS server does not widen; only a different non-null server
        // does.
        if (new.dnsServer != null && new.dnsServer != old.dnsServer) return true
        // A domain that is not the old one or a subdomain of it is new reach.
        if (new.dnsDomains.any { d ->
                old.dnsDomains.none { d == it || d.endsWith(".$it") }
            }) return true
        // The endpoint, keys, MTU, keepalive and fewer ranges are not compared, so changes to
        // these alone return false. Domains count as covered when equal to an old domain or a
        // subdomain of it, so "a.example.net" is covered by "example.net" but "badexample.net" is
        // not.
        return false
    }
}
