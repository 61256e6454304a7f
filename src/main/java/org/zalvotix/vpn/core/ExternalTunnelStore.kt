/*
 * Keeps every external tunnel in one JSON list under a single secret-store key, keyed by owner
 * package plus id. Each write reads the whole list, edits it in memory and writes it back.
 */
package org.zalvotix.vpn.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persistent store for external tunnels.
 * Serialized as one JSON list at key [KEY] in [SecretStore].
 */
class ExternalTunnelStore(private val secrets: SecretStore) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser: KSerializer<List<ExternalTunnel>> = ListSerializer(ExternalTunnel.serializer())

    @Synchronized
    fun all(): List<ExternalTunnel> {
        val raw = secrets.get(KEY) ?: return emptyList()
        // A value that fails to decode reads as no tunnels, so the next write overwrites it.
        return runCatching { json.decodeFromString(ser, raw) }.getOrElse { emptyList() }
    }

    fun get(pkg: String, id: String): ExternalTunnel? = all().find { it.ownerPackage == pkg && it.id == id }

    fun of(pkg: String): List<ExternalTunnel> = all().filter { it.ownerPackage == pkg }

    @Synchronized
    fun put(t: ExternalTunnel) {
        // Dropping a matching owner and id first makes put replace an existing entry, and the new
        // entry goes last.
        val kept = all().filterNot { it.ownerPackage == t.ownerPackage && it.id == t.id }
        save(kept + t)
    }

    @Synchronized
    fun remove(pkg: String, id: String): Boolean {
        val before = all()
        val after = before.filterNot { it.ownerPackage == pkg && it.id == id }
        // Writes only if something was removed, and the same size check gives the result.
        if (after.size != before.size) save(after)
        return after.size != before.size
    }

    @Synchronized
    fun removeAll(pkg: String) {
        save(all().filterNot { it.ownerPackage == pkg })
    }

    private fun save(l: List<ExternalTunnel>) {
        // An empty list deletes the key, which all() reads back as empty.
        if (l.isEmpty()) secrets.delete(KEY) else secrets.put(KEY, json.encodeToString(ser, l))
    }

    /** Manifest form of all stored external tunnels. */
    fun specs(): List<NetSpec> = all().map { it.spec() }

    companion object {
        const val KEY = "networks:external"
    }
}
