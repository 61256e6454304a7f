/*
 * Five states a partner row can be in, each with its display label.
 */
package org.zalvotix.vpn.core

/** How one partner row reads, with the label shown for it. */
enum class VpnState(val label: String) {
    CONNECTED("Connected"),
    CONNECTING("Connecting"),
    NOT_ANSWERING("Not answering"),
    CANT_START("Can't start"),
    OFF("Off"),
}
