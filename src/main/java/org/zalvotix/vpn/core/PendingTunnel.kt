package org.zalvotix.vpn.core

/**
 * A tunnel request waiting for the person: its [token], whether it [update]s a tunnel, the asking
 * app's package, certificate and label, the checked fields, and when it was asked ([at]).
 */
class PendingTunnel(
    val token: String,
    val update: Boolean,
    val pkg: String,
    val cert: String,
    val label: String,
    val fields: Clean,
    val at: Long,
)
