/*
 * Keeps the approved external networks as one JSON list under a single SecretStore key. put and
 * forget read the whole list through all, edit it by ownerPackage and id, and write it back
 * through save, each under the object's monitor. get reads through the synchronized all.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists networks approved externally. Stored as ONE JSON blob under a
 * single [SecretStore] key; reads are rare + small.
 *
 * Keys: `networks:approved` -> list<ExternalTunnel> (+ owner/id). THREAD-SAFE: a
 * monitor serializes the read-modify-write + the list snapshot (concurrent
 * callers would otherwise lose an approval).
 */
class ApprovedStore(private val secrets: SecretStore) {

    /**
     * ignoreUnknownKeys lets a blob carrying fields that ExternalTunnel doesn't declare still
     * decode; otherwise all() would swallow the failure and report no approvals.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    private val ser = ListSerializer(ExternalTunnel.serializer())

    /** All approved networks; an unreadable blob reads as none. */
    @Synchronized
    fun all(): List<ExternalTunnel> {
        // A missing key and an undecodable blob both read as empty, so a later put replaces an
        // unreadable blob with only the new entry.
        val s = secrets.get(KEY) ?: return emptyList()
        return runCatching { json.decodeFromString(ser, s) }.getOrDefault(emptyList())
    }

    /** @return the approved network, or null if that ownerPackage/id isn't approved. */
    fun get(pkg: String, id: String): ExternalTunnel? = all().firstOrNull { it.ownerPackage == pkg && it.id == id }

    /** Insert or replace (by ownerPackage+id) an approved network. */
    @Synchronized
    fun put(t: ExternalTunnel) {
        // Filtering before appending keeps ownerPackage+id unique, and a replaced entry moves to
        // the end of the list.
        save(all().filterNot { it.ownerPackage == t.ownerPackage && it.id == t.id } + t)
    }

    /** Forget a single approved network (revoke), so it must re-approve. */
    @Synchronized
    fun forget(pkg: String, id: String) {
        save(all().filterNot { it.ownerPackage == pkg && it.id == id })
    }

    /**
     * An empty list deletes the key instead of storing an empty array, and all() reads both as
     * none.
     */
    private fun save(l: List<ExternalTunnel>) {
        if (l.isEmpty()) secrets.delete(KEY) else secrets.put(KEY, json.encodeToString(ser, l))
    }

    companion object {
        /** [SecretStore] key for the approved-network list. */
        const val KEY = "networks:approved"
    }
}
