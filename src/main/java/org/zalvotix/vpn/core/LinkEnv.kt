package org.zalvotix.vpn.core

/**
 * Where this device currently is (link type + SSID). `ssid` may be null.
 */
class LinkEnv(val type: LinkType?, val ssid: String? = null)
