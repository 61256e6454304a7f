/*
 * Keeps the allowed-app list in one field and replaces it wholesale on each change, delegating the
 * list edits to EditionAccess.
 */
package org.zalvotix.vpn.core

import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess

/**
 * An in-memory AllowedStore; nothing persists.
 */
class MemoryAllowedStore(initial: List<AllowedApp> = emptyList()) : AllowedStore {
    private var list: List<AllowedApp> = initial

    @Synchronized
    override fun all(): List<AllowedApp> = list

    /**
     * Synchronized so that two threads doing read-modify-write at once cannot lose one of the
     * updates.
     */
    @Synchronized
    override fun allow(c: Candidate, now: Long) { list = EditionAccess.allow(list, c, now) }

    @Synchronized
    override fun remove(key: String) { list = EditionAccess.remove(list, key) }
}
