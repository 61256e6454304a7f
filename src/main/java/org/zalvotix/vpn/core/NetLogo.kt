package org.zalvotix.vpn.core

/** Which mark a network row or add entry draws. */
enum class NetLogo { ZALVOTIX, MULLVAD, WIREGUARD, APP, BACKUP }
