/*
 * Stand-in for the Mullvad web API: a small HTTP server on 127.0.0.1 that keeps real state
 * (accounts, access tokens, devices, allocated tunnel addresses, a relay set) and answers the
 * calls MullvadAccountApi and MullvadApi make. Written from those callers only.
 */
package org.zalvotix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A local stand-in for the Mullvad web API, bound to 127.0.0.1 on a free port.
 *
 * It holds accounts (number to expiry, in epoch seconds), the access tokens minted for them,
 * each account's devices (at most [MAX_DEVICES]) with tunnel addresses allocated uniquely across
 * the whole server, and a fixed relay set. Served:
 *
 * - `POST /auth/v1/token` `{"account_number"}`: 200 `{"access_token"}` with a fresh random token,
 *   or 400 `{"code":"INVALID_ACCOUNT"}`.
 * - `GET /accounts/v1/accounts/me` (Bearer): `{"expiry"}` as an ISO-8601 UTC instant.
 * - `GET /accounts/v1/devices` (Bearer): the account's devices as a JSON array.
 * - `POST /accounts/v1/devices` (Bearer) `{"pubkey","hijack_dns"}`: 201 with the new device;
 *   400 `INVALID_PUBKEY`, `PUBKEY_IN_USE` (checked first) or `MAX_DEVICES_REACHED`.
 * - `DELETE /accounts/v1/devices/{id}` (Bearer): 204, or 404 `DEVICE_NOT_FOUND`.
 * - `GET /app/v1/relays` and `GET /public/relays/wireguard/v2`: the relay document.
 * - `POST /wg/` form `account=...&pubkey=...`: 200 `"v4/32,v6/128"` as plain text; a key the same
 *   account already holds gets its existing addresses back; 400 `invalid account`,
 *   `invalid pubkey`, `pubkey in use` or `too many devices`.
 *
 * A missing or unknown bearer token is 401 `{"code":"INVALID_ACCESS_TOKEN"}`. Requests run on a
 * small thread pool; all state is guarded by one lock.
 */
class MullvadStandIn(
    accounts: Map<String, Long> = emptyMap(),
    relays: List<Relay> = defaultRelays(),
) {
    /** One WireGuard relay as the relay document lists it; [location] is a code like "se-got". */
    data class Relay(
        val hostname: String,
        val location: String,
        val country: String,
        val city: String,
        val ipv4: String,
        val owned: Boolean,
        val daita: Boolean,
        val active: Boolean = true,
        val shadowsocks: List<String> = emptyList(),
        val publicKey: String = newKey(),
    )

    /** One registered device, as served by the devices endpoints. */
    data class Device(
        val id: String,
        val name: String,
        val pubkey: String,
        val ipv4: String,
        val ipv6: String,
        val created: Instant,
        val hijackDns: Boolean,
    )

    private class Account(var expiry: Long) {
        val devices = mutableListOf<Device>()
    }

    // The outcome of adding a device: the device, or the error code and the legacy text.
    private sealed class Added {
        class Ok(val device: Device) : Added()
        class Refused(val code: String, val text: String) : Added()
    }

    private val lock = Any()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, String>()
    private val relays = relays.toList()
    private var nextAddress = 1
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        accounts.forEach { (number, expiry) -> addAccount(number, expiry) }
    }

    /** Binds 127.0.0.1 on a free port and starts serving; returns this. */
    fun start(): MullvadStandIn {
        synchronized(lock) {
            check(server == null) { "already started" }
            val pool = Executors.newFixedThreadPool(4) { r ->
                Thread(r, "mullvad-stand-in").apply { isDaemon = true }
            }
            val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            s.createContext("/") { ex -> serve(ex) }
            s.executor = pool
            s.start()
            server = s
            executor = pool
        }
        return this
    }

    /** The root URL, "http://127.0.0.1:PORT"; only valid after [start]. */
    val base: String
        get() {
            val s = synchronized(lock) { server } ?: error("not started")
            return "http://127.0.0.1:${s.address.port}"
        }

    /** Stops serving and ends the worker threads. The state is kept. */
    fun stop() {
        val (s, pool) = synchronized(lock) {
            val pair = server to executor
            server = null
            executor = null
            pair
        }
        s?.stop(0)
        pool?.shutdown()
        pool?.awaitTermination(2, TimeUnit.SECONDS)
    }

    /** Adds the account [number] (digits) expiring at [expiry] epoch seconds, or resets its expiry. */
    fun addAccount(number: String, expiry: Long) {
        require(number.isNotEmpty() && number.all { it in '0'..'9' }) { "an account number is digits" }
        synchronized(lock) {
            accounts.getOrPut(number) { Account(expiry) }.expiry = expiry
        }
    }

    /** Registers [n] devices with random keys on [account], as if other devices had done it. */
    fun fill(account: String, n: Int) {
        synchronized(lock) {
            val a = accounts[account] ?: throw IllegalArgumentException("no account $account")
            require(a.devices.size + n <= MAX_DEVICES) { "an account holds at most $MAX_DEVICES devices" }
            repeat(n) { addDevice(a, newKey(), hijackDns = true) }
        }
    }

    /** A snapshot of the devices on [account]; empty for an unknown account. */
    fun devicesOf(account: String): List<Device> =
        synchronized(lock) { accounts[account]?.devices?.toList().orEmpty() }

    // ---- HTTP ----

    private class Reply(val status: Int, val body: String, val type: String = "application/json")

    private fun serve(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            json(500, code("INTERNAL_ERROR"))
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            val bytes = reply.body.toByteArray()
            if (reply.status == 204 || bytes.isEmpty()) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
        val body = ex.requestBody.readBytes().decodeToString()
        return when {
            path == "/auth/v1/token" -> if (method == "POST") token(body) else notAllowed()
            path == "/accounts/v1/accounts/me" -> if (method == "GET") me(ex) else notAllowed()
            path == "/accounts/v1/devices" -> when (method) {
                "GET" -> listDevices(ex)
                "POST" -> postDevice(ex, body)
                else -> notAllowed()
            }
            path.startsWith("/accounts/v1/devices/") ->
                if (method == "DELETE") deleteDevice(ex, path.removePrefix("/accounts/v1/devices/"))
                else notAllowed()
            path == "/app/v1/relays" || path == "/public/relays/wireguard/v2" ->
                if (method == "GET") json(200, relayDocument().toString()) else notAllowed()
            path == "/wg" -> if (method == "POST") legacyRegister(body) else notAllowed()
            else -> json(404, code("NOT_FOUND"))
        }
    }

    private fun token(body: String): Reply {
        val number = obj(body)?.let { str(it, "account_number") }
            ?: return json(400, code("INVALID_BODY"))
        val t = synchronized(lock) {
            if (number !in accounts) return json(400, code("INVALID_ACCOUNT"))
            val fresh = "mva_" + hex(32)
            tokens[fresh] = number
            fresh
        }
        return json(200, buildJsonObject { put("access_token", t) }.toString())
    }

    private fun me(ex: HttpExchange): Reply = synchronized(lock) {
        val number = bearer(ex) ?: return unauthorized()
        val a = accounts.getValue(number)
        json(200, buildJsonObject { put("expiry", iso(Instant.ofEpochSecond(a.expiry))) }.toString())
    }

    private fun listDevices(ex: HttpExchange): Reply = synchronized(lock) {
        val number = bearer(ex) ?: return unauthorized()
        val list = buildJsonArray { accounts.getValue(number).devices.forEach { add(deviceJson(it)) } }
        json(200, list.toString())
    }

    private fun postDevice(ex: HttpExchange, body: String): Reply = synchronized(lock) {
        val number = bearer(ex) ?: return unauthorized()
        val o = obj(body) ?: return json(400, code("INVALID_BODY"))
        val key = str(o, "pubkey") ?: return json(400, code("INVALID_PUBKEY"))
        val hijack = (o["hijack_dns"] as? JsonPrimitive)?.booleanOrNull ?: false
        when (val r = tryAdd(accounts.getValue(number), key, hijack)) {
            is Added.Ok -> json(201, deviceJson(r.device).toString())
            is Added.Refused -> json(400, code(r.code))
        }
    }

    private fun deleteDevice(ex: HttpExchange, id: String): Reply = synchronized(lock) {
        val number = bearer(ex) ?: return unauthorized()
        val removed = accounts.getValue(number).devices.removeIf { it.id == id }
        if (removed) Reply(204, "") else json(404, code("DEVICE_NOT_FOUND"))
    }

    private fun legacyRegister(body: String): Reply {
        val form = body.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val k = pair.substringBefore('=')
            val v = pair.substringAfter('=', "")
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        val number = form["account"].orEmpty()
        val key = form["pubkey"].orEmpty()
        return synchronized(lock) {
            val a = accounts[number] ?: return text(400, "invalid account")
            // The same key registered again on the same account is the same device.
            a.devices.firstOrNull { it.pubkey == key }?.let { return text(200, "${it.ipv4},${it.ipv6}") }
            when (val r = tryAdd(a, key, hijackDns = false)) {
                is Added.Ok -> text(200, "${r.device.ipv4},${r.device.ipv6}")
                is Added.Refused -> text(400, r.text)
            }
        }
    }

    // ---- State (callers hold the lock) ----

    private fun bearer(ex: HttpExchange): String? {
        val h = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!h.startsWith("Bearer ")) return null
        return tokens[h.removePrefix("Bearer ").trim()]?.takeIf { it in accounts }
    }

    private fun tryAdd(a: Account, key: String, hijackDns: Boolean): Added = when {
        !validKey(key) -> Added.Refused("INVALID_PUBKEY", "invalid pubkey")
        accounts.values.any { acc -> acc.devices.any { it.pubkey == key } } ->
            Added.Refused("PUBKEY_IN_USE", "pubkey in use")
        a.devices.size >= MAX_DEVICES -> Added.Refused("MAX_DEVICES_REACHED", "too many devices")
        else -> Added.Ok(addDevice(a, key, hijackDns))
    }

    private fun addDevice(a: Account, key: String, hijackDns: Boolean): Device {
        val taken = a.devices.map { it.name }.toSet()
        var name: String
        do {
            name = "${ADJECTIVES[random.nextInt(ADJECTIVES.size)]} ${ANIMALS[random.nextInt(ANIMALS.size)]}"
        } while (name in taken)
        val (v4, v6) = allocate()
        val d = Device(
            id = UUID.randomUUID().toString(),
            name = name,
            pubkey = key,
            ipv4 = v4,
            ipv6 = v6,
            created = Instant.now().truncatedTo(ChronoUnit.SECONDS),
            hijackDns = hijackDns,
        )
        a.devices += d
        return d
    }

    // Addresses count up from 10.64.0.2 and are never handed out twice, even after a removal;
    // .0, .1 and .255 last octets are skipped (.1 of 10.64.0.0 is the gateway).
    private fun allocate(): Pair<String, String> {
        var n: Int
        do {
            n = nextAddress++
        } while (n and 0xff == 0 || n and 0xff == 1 || n and 0xff == 0xff)
        check(n < (64 shl 16)) { "address pool used up" }
        val v4 = "10.${64 + (n shr 16)}.${(n shr 8) and 0xff}.${n and 0xff}/32"
        val hi = n shr 16
        val lo = n and 0xffff
        val v6 = "fc00:bbbb:bbbb:bb01::" + (if (hi > 0) "${hi.toString(16)}:" else "") + lo.toString(16) + "/128"
        return v4 to v6
    }

    // ---- Bodies ----

    private fun deviceJson(d: Device): JsonObject = buildJsonObject {
        put("id", d.id)
        put("name", d.name)
        put("pubkey", d.pubkey)
        put("hijack_dns", d.hijackDns)
        put("created", iso(d.created))
        put("ipv4_address", d.ipv4)
        put("ipv6_address", d.ipv6)
    }

    private fun relayDocument(): JsonObject = buildJsonObject {
        putJsonObject("locations") {
            relays.distinctBy { it.location }.forEach { r ->
                putJsonObject(r.location) {
                    put("country", r.country)
                    put("city", r.city)
                }
            }
        }
        putJsonObject("wireguard") {
            put("ipv4_gateway", "10.64.0.1")
            put("ipv6_gateway", "fc00:bbbb:bbbb:bb01::1")
            putJsonArray("port_ranges") {
                listOf(53 to 53, 4000 to 33433, 33565 to 51820, 52000 to 60000).forEach { (lo, hi) ->
                    add(buildJsonArray { add(JsonPrimitive(lo)); add(JsonPrimitive(hi)) })
                }
            }
            putJsonArray("shadowsocks_port_ranges") {
                add(buildJsonArray { add(JsonPrimitive(51900)); add(JsonPrimitive(51949)) })
            }
            putJsonArray("relays") {
                relays.forEach { r ->
                    add(
                        buildJsonObject {
                            put("hostname", r.hostname)
                            put("location", r.location)
                            put("active", r.active)
                            put("owned", r.owned)
                            put("ipv4_addr_in", r.ipv4)
                            put("public_key", r.publicKey)
                            put("daita", r.daita)
                            putJsonArray("shadowsocks_extra_addr_in") { r.shadowsocks.forEach { add(JsonPrimitive(it)) } }
                        },
                    )
                }
            }
        }
    }

    private fun obj(body: String): JsonObject? =
        runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun code(c: String): String = buildJsonObject { put("code", c) }.toString()

    private fun json(status: Int, body: String) = Reply(status, body)

    private fun text(status: Int, body: String) = Reply(status, body, "text/plain; charset=utf-8")

    private fun unauthorized() = json(401, code("INVALID_ACCESS_TOKEN"))

    private fun notAllowed() = json(405, code("METHOD_NOT_ALLOWED"))

    companion object {
        /** The most devices one account may hold. */
        const val MAX_DEVICES = 5

        private val random = SecureRandom()

        private val ISO: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC)

        private val ADJECTIVES = listOf(
            "brave", "calm", "eager", "fancy", "gentle", "happy", "jolly", "kind", "lively", "merry",
            "nice", "proud", "quick", "silly", "swift", "witty", "zesty", "bold", "cosy", "tidy",
        )

        private val ANIMALS = listOf(
            "otter", "badger", "falcon", "heron", "lynx", "marten", "moose", "owl", "panda", "puffin",
            "raven", "seal", "stoat", "tapir", "walrus", "wombat", "yak", "zebra", "koala", "gecko",
        )

        private fun iso(t: Instant): String = ISO.format(t)

        private fun hex(bytes: Int): String {
            val b = ByteArray(bytes).also { random.nextBytes(it) }
            return b.joinToString("") { "%02x".format(it) }
        }

        private fun validKey(k: String): Boolean =
            k.length == 44 && runCatching { Base64.getDecoder().decode(k).size == 32 }.getOrDefault(false)

        /** A random 32-byte key in standard base64, shaped like a WireGuard public key. */
        private fun newKey(): String =
            Base64.getEncoder().encodeToString(ByteArray(32).also { random.nextBytes(it) })

        /**
         * Six relays in three countries, with fresh random keys: some owned, some with DAITA, one
         * inactive, on loopback addresses, so a reachability check stays on this machine.
         */
        fun defaultRelays(): List<Relay> = listOf(
            Relay(
                "se-got-wg-001", "se-got", "Sweden", "Gothenburg", "127.0.0.11",
                owned = true, daita = true, shadowsocks = listOf("127.0.1.11"),
            ),
            Relay(
                "se-got-wg-002", "se-got", "Sweden", "Gothenburg", "127.0.0.12",
                owned = true, daita = false, active = false,
            ),
            Relay(
                "se-sto-wg-001", "se-sto", "Sweden", "Stockholm", "127.0.0.21",
                owned = false, daita = true,
            ),
            Relay(
                "de-fra-wg-001", "de-fra", "Germany", "Frankfurt", "127.0.0.31",
                owned = true, daita = false, shadowsocks = listOf("127.0.1.31", "127.0.1.32"),
            ),
            Relay(
                "de-fra-wg-002", "de-fra", "Germany", "Frankfurt", "127.0.0.32",
                owned = false, daita = false,
            ),
            Relay(
                "ch-zrh-wg-001", "ch-zrh", "Switzerland", "Zurich", "127.0.0.41",
                owned = true, daita = true,
            ),
        )
    }
}
