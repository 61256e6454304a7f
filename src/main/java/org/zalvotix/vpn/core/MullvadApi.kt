/*
 * Talks to Mullvad's HTTP API through the injected Http, with base as the root URL, and reports
 * outcomes as Result values instead of throwing. register checks the account and key, posts them
 * as a form and returns the tunnel addresses. relays parses the relay list into MullvadRelay
 * items, and pick chooses one relay from such a list. peerFor joins a relay with the addresses
 * from register, so it needs the output of both calls; nothing is kept between calls.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Http

/**
 * The Mullvad calls, over [Http]: registering this device's WireGuard public key
 * against an account number, and reading Mullvad's relay list.
 */
class MullvadApi(private val http: Http, private val base: String = "https://api.mullvad.net") {

    /**
     * Outcome of each call: Ok carries the value and Err a message ready to show. Err extends
     * Result<Nothing>, so it fits any Result<T>.
     */
    sealed class Result<out T> {
        class Ok<T>(val value: T) : Result<T>()
        class Err(val message: String) : Result<Nothing>()
    }

    /**
     * `POST /wg/` with the account and the public key, form encoded. Returns the
     * device's tunnel addresses from Mullvad's answer: the IPv4 one, and the IPv6
     * one if there is any.
     */
    fun register(account: String, publicKey: String): Result<Pair<String, String?>> {
        // Anything that is not a digit is dropped first, so "1234 5678 9012 3456" passes as
        // sixteen digits; only the cleaned digits are sent.
        val digits = account.filter(Char::isDigit)
        if (digits.length != 16) return Result.Err("A Mullvad account number is 16 digits.")
        if (!Wg.validKey(publicKey)) return Result.Err("That is not a WireGuard key.")

        // Base64 keys carry + / =, which have to be escaped in a form body.
        val enc = { s: String ->
            s.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D")
        }

        // Any exception from the transport becomes one generic Err; HTTP error codes come back as
        // a normal response and are sorted below.
        val r = try {
            http.post(
                "$base/wg/",
                mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                "account=$digits&pubkey=${enc(publicKey)}",
            )
        } catch (e: Exception) {
            return Result.Err("Couldn't reach Mullvad.")
        }
        val body = r.body.trim()
        // Both 200 and 201 count as success. The checks below run in order and the first match
        // wins, so a body mentioning "too many" gets the device-limit message unless the code is 429.
        if (r.code != 200 && r.code != 201) {
            return when {
                r.code == 429 -> Result.Err("Mullvad says too many tries. Wait a few minutes.")
                "too many" in body.lowercase() ->
                    Result.Err("This Mullvad account already has five devices. Remove one on Mullvad's account page first.")
                r.code == 400 || r.code == 401 || r.code == 404 || "account" in body.lowercase() ->
                    Result.Err("Mullvad does not know that account number.")
                else -> Result.Err("Mullvad had a problem (${r.code}). Try again later.")
            }
        }
        // A comma-separated answer: the first IPv4 CIDR, and the first entry with a colon (IPv6), if any.
        val parts = body.split(',').map { it.trim() }
        val v4 = parts.firstOrNull { Cidr.parse(it) != null && '.' in it }
            ?: return Result.Err("Mullvad's answer wasn't understood.")
        // The IPv6 part is only checked for a colon, not parsed; it is null when no part has one.
        val v6 = parts.firstOrNull { ':' in it }
        return Result.Ok(v4 to v6)
    }

    /**
     * `GET /public/relays/wireguard/v2`: Mullvad's WireGuard relays, public key
     * included. Countries and cities resolve against the same file's `locations`
     * map, falling back to the parts of the relay's location code; an inactive
     * server is not offered.
     */
    fun relays(): Result<List<MullvadRelay>> {
        val r = try {
            http.get("$base/public/relays/wireguard/v2", false, 20_000)
        } catch (e: Exception) {
            return Result.Err("Couldn't reach Mullvad.")
        }
        if (r.code != 200) return Result.Err("Mullvad had a problem (${r.code}).")
        return try {
            // Parsing and every cast share one try, so malformed JSON or a non-object root ends in
            // the same Err as a missing wireguard section.
            val root = appJson.parseToJsonElement(r.body).jsonObject
            val wg = root["wireguard"] as? JsonObject
                ?: return Result.Err("Mullvad's list wasn't understood.")
            val locations = (root["locations"] as? JsonObject)
                ?: emptyMap<String, JsonElement>()
            val relays = (wg["relays"] as? JsonArray).orEmpty()
                .mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    fun str(k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull
                    // Only an explicit false drops a relay; a missing or non-boolean active field
                    // keeps it.
                    if ((o["active"] as? JsonPrimitive)?.booleanOrNull == false) {
                        return@mapNotNull null
                    }
                    // For the fallback, the location code is split at its first dash. "se-got"
                    // with no locations entry gives country "se" and city "got". A code without a
                    // dash gives an empty city, and a missing code gives an empty country and
                    // city.
                    val location = str("location").orEmpty()
                    val loc = locations[location] as? JsonObject
                    // A relay without hostname, ipv4_addr_in or public_key is skipped rather than
                    // failing the whole list; owned defaults to false.
                    MullvadRelay(
                        hostname = str("hostname") ?: return@mapNotNull null,
                        country = (loc?.get("country") as? JsonPrimitive)
                            ?.contentOrNull ?: location.substringBefore('-'),
                        city = (loc?.get("city") as? JsonPrimitive)
                            ?.contentOrNull ?: location.substringAfter('-', ""),
                        ip = str("ipv4_addr_in") ?: return@mapNotNull null,
                        publicKey = str("public_key") ?: return@mapNotNull null,
                        owned = (o["owned"] as? JsonPrimitive)
                            ?.booleanOrNull ?: false,
                    )
                }
            // An empty result after filtering is an Err, so Ok always holds at least one relay.
            if (relays.isEmpty()) Result.Err("Mullvad's list had no servers.") else Result.Ok(relays)
        } catch (e: Exception) {
            Result.Err("Mullvad's list wasn't understood.")
        }
    }

    /**
     * Among one country's servers (all servers when no country is named), takes
     * Mullvad's own (owned ones first), then by hostname. Same inputs, same answer.
     */
    fun pick(list: List<MullvadRelay>, country: String? = null): MullvadRelay? =
        list.filter { country == null || it.country.equals(country, ignoreCase = true) }
            .sortedWith(compareByDescending<MullvadRelay> { it.owned }.thenBy { it.hostname })
            .firstOrNull()

    /**
     * Every peer uses port 51820 on the relay's IPv4 address, and its label takes the form
     * "hostname (city, country)".
     */
    fun peerFor(relay: MullvadRelay, addresses: Pair<String, String?>): MullvadPeer = MullvadPeer(
        relay.publicKey,
        "${relay.ip}:51820",
        addresses.first,
        addresses.second,
        "${relay.hostname} (${relay.city}, ${relay.country})",
    )
}
