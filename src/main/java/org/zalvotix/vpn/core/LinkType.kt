package org.zalvotix.vpn.core

/** The kinds of connection a device can be on, preferred in this order, with their labels. */
enum class LinkType(val label: String) {
    ETHERNET("Ethernet"),
    WIFI("Wi-Fi"),
    MOBILE("Mobile data"),
}
