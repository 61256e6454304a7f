package org.zalvotix.vpn.core

/** A connection the device has: its type, whether it was validated as reaching the internet, its Wi-Fi name. */
class LinkSeen(val type: LinkType, val validated: Boolean, val ssid: String? = null)
