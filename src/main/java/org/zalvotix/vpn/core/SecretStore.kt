/*
 * Keeps strings by key for the stores that sit on it.
 */
package org.zalvotix.vpn.core

/** Strings kept by key, in memory; safe to share between threads. */
open class SecretStore {
    private val values = HashMap<String, String>()

    @Synchronized
    open fun get(key: String): String? = values[key]

    @Synchronized
    open fun put(key: String, value: String) {
        values[key] = value
    }

    @Synchronized
    open fun delete(key: String) {
        values.remove(key)
    }
}
