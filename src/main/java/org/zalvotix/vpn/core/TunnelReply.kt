/*
 * Carries one command's result as nullable fields, with only ok required; fail builds a not-ok
 * reply from an error, its message and an optional field name.
 */
package org.zalvotix.vpn.core

/**
 * Outcome of one command, as plain values.
 */
class TunnelReply(
    val ok: Boolean,
    val state: String? = null,
    val error: TunnelError? = null,
    val field: String? = null,
    val text: String? = null,
    val token: String? = null,
    val tunnelId: String? = null,
) {
    companion object {
        /** A failed reply carrying [e], a message and optionally the offending field. */
        fun fail(e: TunnelError, text: String, field: String? = null): TunnelReply =
            TunnelReply(false, error = e, field = field, text = text)
    }
}
