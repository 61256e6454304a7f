/*
 * Speaks to the Mullvad HTTP API for one account: it mints a bearer token, reads the account
 * expiry, lists, adds and removes devices, and fetches and parses the relay list. Requests go
 * through the private call helper, which turns a thrown exception into NO_NETWORK, an unaccepted
 * status into an error classified by fail, and an unparsable body into a generic error. The device
 * and expiry methods take the token that token or open returns. parseRelays is public, so a relay
 * body can be parsed without the network.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Http

/**
 * One Mullvad account conversation: open the account, manage its devices, and read
 * the server list. Every method speaks through [Http] and returns an [Mv].
 */
class MullvadAccountApi(
    private val http: Http,
    private val base: String = "https://api.mullvad.net",
    // Clock, injected so the expiry check does not depend on the wall clock; 0 turns the check off.
    private val now: () -> Long = { 0L },
) {
    // Sent on every request; auth builds a new map with the bearer header added, leaving this one
    // unchanged.
    private val jsonHeaders = mapOf("Content-Type" to "application/json", "Accept" to "application/json")

    private fun auth(token: String) = jsonHeaders + ("Authorization" to "Bearer $token")

    // Returns null for any body that is not a JSON object with a string-like "code", so fail then
    // falls back to the status checks.
    private fun code(body: String): String? = runCatching {
        appJson.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    // Branch order decides the result: account and device-limit codes win over status, so a 429
    // whose body code is MAX_DEVICES_REACHED reports TOO_MANY_DEVICES. The body is re-parsed for
    // each check.
    private fun fail(status: Int, body: String): Mv.Err = when {
        code(body) == "INVALID_ACCOUNT" ->
            Mv.Err(MvFail.BAD_ACCOUNT, "That account number isn't right. Check the 16 digits on your Mullvad account.")
        code(body) == "MAX_DEVICES_REACHED" ->
            Mv.Err(MvFail.TOO_MANY_DEVICES, "This Mullvad account already has 5 devices.")
        status == 429 || code(body) == "THROTTLED" ->
            Mv.Err(MvFail.THROTTLED, "Mullvad says too many tries. Wait a few minutes and try again.")
        status == 401 || code(body) == "INVALID_ACCESS_TOKEN" ->
            Mv.Err(MvFail.OTHER, "Mullvad signed this phone out. Try again.")
        else ->
            Mv.Err(MvFail.OTHER, "Mullvad had a problem ($status). Try again in a moment.")
    }

    // Accepts 200, 201 and 204 by default; a parse that returns null, or a body it can't read,
    // becomes an OTHER error instead of an Ok.
    private fun <T> call(
        method: String, path: String, headers: Map<String, String>, body: String = "",
        ok: Set<Int> = setOf(200, 201, 204), parse: (String) -> T?,
    ): Mv<T> {
        val r = try {
            http.request(method, base + path, headers, body)
        } catch (e: Exception) {
            return Mv.Err(MvFail.NO_NETWORK, "Couldn't reach Mullvad. Check this phone's connection.")
        }
        if (r.code !in ok) return fail(r.code, r.body)
        return parse(r.body)
            ?.let { Mv.Ok(it) }
            ?: Mv.Err(MvFail.OTHER, "Mullvad's answer wasn't understood.")
    }

    /** POST /auth/v1/token. */
    fun token(account: String): Mv<String> =
        call("POST", "/auth/v1/token", jsonHeaders, buildJsonObject { put("account_number", account) }.toString()) { b ->
            runCatching { appJson.parseToJsonElement(b).jsonObject["access_token"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        }

    /** GET /accounts/v1/accounts/me. */
    fun expiry(token: String): Mv<Long> =
        call("GET", "/accounts/v1/accounts/me", auth(token)) { b ->
            runCatching {
                // The expiry is only as good as MvTime.parse; a null from it makes the whole call
                // an error.
                appJson.parseToJsonElement(b).jsonObject["expiry"]?.jsonPrimitive?.contentOrNull?.let { MvTime.parse(it) }
            }.getOrNull()
        }

    /**
     * Opening an account: mint its token and read its expiry. An account that has run
     * out of time is an error.
     */
    fun open(account: String): Mv<String> {
        val t = token(account)
        // A token failure is returned unchanged.
        if (t !is Mv.Ok) return t
        val e = expiry(t.value)
        // A failed expiry lookup does not block opening. The check runs only when the clock is
        // positive, so the default clock never reports EXPIRED. With now()=1000, an expiry of 1000
        // counts as expired because of <=.
        if (e is Mv.Ok && e.value <= now() && now() > 0)
            return Mv.Err(MvFail.EXPIRED, "This Mullvad account has run out of time. Add time on mullvad.net, then try again.")
        return t
    }

    /** GET /accounts/v1/devices. */
    fun devices(token: String): Mv<List<MvDevice>> =
        call("GET", "/accounts/v1/devices", auth(token)) { b ->
            runCatching { appJson.parseToJsonElement(b).jsonArray.mapNotNull { device(it) } }.getOrNull()
        }

    /** POST /accounts/v1/devices with `hijack_dns` on, registering [publicKey]. */
    fun addDevice(token: String, publicKey: String): Mv<MvDevice> =
        call("POST", "/accounts/v1/devices", auth(token),
            buildJsonObject { put("pubkey", publicKey); put("hijack_dns", true) }.toString()) { b ->
            runCatching { device(appJson.parseToJsonElement(b)) }.getOrNull()
        }

    /** DELETE /accounts/v1/devices/{id}. The id is reused as a path segment, so it must
        hold only letters, digits and '-' before it touches a URL. */
    fun removeDevice(token: String, id: String): Mv<Unit> {
        // For example "abc-123" passes and "../x" is refused. isLetterOrDigit is Unicode-aware, so
        // non-ASCII letters pass too.
        if (id.any { !it.isLetterOrDigit() && it != '-' }) return Mv.Err(MvFail.OTHER, "That device can't be removed.")
        return call("DELETE", "/accounts/v1/devices/$id", auth(token)) { Unit }
    }

    // A device needs an id and an IPv4 address. A missing name or pubkey becomes "", while ipv6
    // and created stay null. devices drops unreadable entries, but in addDevice a null here makes
    // the call an error.
    private fun device(e: JsonElement): MvDevice? {
        val o = e as? JsonObject ?: return null
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        val v4 = s("ipv4_address") ?: return null
        return MvDevice(
            id = s("id") ?: return null,
            name = s("name") ?: "",
            pubkey = s("pubkey") ?: "",
            ipv4 = v4,
            ipv6 = s("ipv6_address"),
            created = s("created"),
        )
    }

    /**
     * The server list, from /app/v1/relays, falling back to /public/relays/wireguard/v2.
     */
    fun relays(): Mv<MvRelayList> {
        // Holds the result to return when both paths fail; the loop replaces it, so it ends as the
        // second path's error.
        var last: Mv<MvRelayList> = Mv.Err(MvFail.OTHER, "Mullvad's server list wasn't understood.")
        for (path in listOf("/app/v1/relays", "/public/relays/wireguard/v2")) {
            // A thrown exception stops at once, without trying the fallback path; only a non-200
            // status or an unparsable body moves on.
            val r = try { http.getLarge(base + path) } catch (e: Exception) {
                return Mv.Err(MvFail.NO_NETWORK, "Couldn't reach Mullvad. Check this phone's connection.")
            }
            if (r.code != 200) { last = fail(r.code, r.body); continue }
            val parsed = parseRelays(r.body)
            if (parsed is Mv.Ok) return parsed
            last = parsed
        }
        return last
    }

    /** Parses the relay document. WireGuard relays only; inactive relays and relays
        missing a location, hostname, address or public key are dropped. */
    @Suppress("CyclomaticComplexMethod")
    fun parseRelays(body: String): Mv<MvRelayList> = try {
        val root = appJson.parseToJsonElement(body).jsonObject
        val wg = root["wireguard"]?.jsonObject
            ?: return Mv.Err(MvFail.OTHER, "Mullvad's server list wasn't understood.")
        // Without a locations object, country and city fall back to pieces of the relay's location
        // code.
        val locs: Map<String, JsonElement> = root["locations"] as? JsonObject ?: emptyMap()
        val relays = (wg["relays"] as? JsonArray).orEmpty().mapNotNull { el ->
            val m = el as? JsonObject ?: return@mapNotNull null
            fun s(k: String) = (m[k] as? JsonPrimitive)?.contentOrNull
            // Only an explicit false drops a relay; a missing "active" keeps it.
            if ((m["active"] as? JsonPrimitive)?.booleanOrNull == false) return@mapNotNull null
            val loc = s("location") ?: return@mapNotNull null
            val li = locs[loc] as? JsonObject
            // DAITA counts if either the boolean flag is true or a features object has a "daita"
            // key.
            val daita = (m["daita"] as? JsonPrimitive)?.booleanOrNull == true ||
                (m["features"] as? JsonObject)?.containsKey("daita") == true
            // Non-string entries are dropped, as are blank ones and any with ':', which keeps IPv4
            // literals and excludes IPv6.
            val ss = (m["shadowsocks_extra_addr_in"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.filter { ':' !in it && it.isNotBlank() }
            // For location "se-got" with no locations entry, location is "se", country "SE" and
            // city "got". A missing hostname, ipv4_addr_in or public_key drops the relay.
            MvRelay(
                hostname = s("hostname") ?: return@mapNotNull null,
                countryCode = loc.substringBefore('-'),
                country = (li?.get("country") as? JsonPrimitive)?.contentOrNull ?: loc.substringBefore('-').uppercase(),
                city = (li?.get("city") as? JsonPrimitive)?.contentOrNull ?: loc.substringAfter('-', ""),
                ip = s("ipv4_addr_in") ?: return@mapNotNull null,
                publicKey = s("public_key") ?: return@mapNotNull null,
                owned = (m["owned"] as? JsonPrimitive)?.booleanOrNull ?: false,
                daita = daita,
                ssAddrs = ss,
            )
        }
        // An empty list after filtering is an error, so relays goes on to its fallback path.
        if (relays.isEmpty()) Mv.Err(MvFail.OTHER, "Mullvad's server list was empty.")
        else Mv.Ok(
            MvRelayList(
                relays = relays,
                gateway4 = (wg["ipv4_gateway"] as? JsonPrimitive)?.contentOrNull ?: "10.64.0.1",
                gateway6 = (wg["ipv6_gateway"] as? JsonPrimitive)?.contentOrNull,
                ports = ranges(wg, "port_ranges"),
                ssPorts = ranges(wg, "shadowsocks_port_ranges"),
            ),
        )
    } catch (e: Exception) {
        // Catches throws from the jsonObject and jsonPrimitive casts, for example a root that is
        // an array, and from ranges.
        Mv.Err(MvFail.OTHER, "Mullvad's server list wasn't understood.")
    }

    // Each entry is a [lo, hi] array, and a missing hi gives a single port, so [51820] yields
    // 51820..51820. Non-array entries and entries without an integer lo are skipped. A nested
    // array or object where lo or hi should be makes jsonPrimitive throw, which fails the whole
    // parse.
    private fun ranges(wg: JsonObject, key: String): List<IntRange> =
        (wg[key] as? JsonArray).orEmpty().mapNotNull { p ->
            val a = p as? JsonArray ?: return@mapNotNull null
            val lo = a.getOrNull(0)?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
            val hi = a.getOrNull(1)?.jsonPrimitive?.intOrNull ?: lo
            lo..hi
        }
}
