/*
 * Checks only the textual shape of an IPv4 address.
 */
package org.zalvotix.vpn.core

/** IPv4-only validation. */
internal object IpAddr4 {
    private val V4 = Regex("""\d{1,3}(\.\d{1,3}){3}(/\d{1,2})?""")

    /** True for a dotted-quad string with an optional /prefix; octet ranges are not checked. */
    fun looksV4(s: String): Boolean = s.trim().matches(V4)
}
