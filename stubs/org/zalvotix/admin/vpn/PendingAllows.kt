/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.vpn): open questions about apps, by token.
 */
package org.zalvotix.admin.vpn

import java.security.SecureRandom

/**
 * The questions "may this app use the VPN?" still open, each under a random token. A token is
 * answered once: accept and decline both close it. At most [max] stay open; the oldest go first.
 */
class PendingAllows(private val max: Int = 16) {
    private val open = LinkedHashMap<String, Candidate>()
    private val random = SecureRandom()

    /** Opens a question about [c] (closing any earlier one about the same app) and returns its token. */
    @Synchronized
    fun open(c: Candidate): String {
        open.values.removeAll { it.key == c.key }
        while (open.size >= max) open.remove(open.keys.first())
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        open[token] = c
        return token
    }

    /** The app asked about under [token], leaving the question open. */
    @Synchronized
    fun peek(token: String?): Candidate? = token?.let(open::get)

    /** Closes the question with a yes: the app asked about, or null for an unknown token. */
    @Synchronized
    fun accept(token: String?): Candidate? = token?.let(open::remove)

    /** Closes the question with a no. */
    @Synchronized
    fun decline(token: String?) {
        token?.let(open::remove)
    }
}
