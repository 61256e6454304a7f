package org.zalvotix.vpn.core

/** How a new network is being added, independent of any UI or driver. */
enum class AddWay { MULLVAD, ZALVOTIX, BACKUP_SERVER, WIREGUARD_FILE, QR }
