package org.zalvotix.vpn.core

/** Occupied VPN range: the owner and address range. */
class UsedRange(val owner: String?, val range: String)
