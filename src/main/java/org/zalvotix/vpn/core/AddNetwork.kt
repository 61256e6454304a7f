/*
 * Builds the category list for the add-network chooser purely from two caller-supplied flags,
 * reading no other state. Each call creates new AddGroup and AddEntry objects. lpHere sets the
 * ZalvoTix entry's enabled state and the server subtitles, and canScan decides whether the QR
 * entry exists.
 */
package org.zalvotix.vpn.core

/**
 * The "Add a Network" entry model.
 *
 * Derives the ordered category list the chooser renders, binding every
 * entry's logo + availability in one place:
 *
 *  - `Your servers` — ZalvoTix then Backup Server (always present).
 *  - `VPN companies` — Mullvad (always present).
 *  - `Anything else` — WireGuard file, plus Scan QR only when the caller
 *    reports `canScan`.
 *
 * Availability is an input the caller sources: ZalvoTix is enabled only
 * when `lpHere`.
 */
object AddNetwork {

    /**
     * Example: groups(lpHere = false, canScan = false) returns three groups with 2, 1 and 1
     * entries, with the ZalvoTix entry disabled.
     */
    fun groups(lpHere: Boolean, canScan: Boolean): List<AddGroup> {
        // Backup Server keeps the default enabled = true even when lpHere is false, so only its
        // subtitle reflects the missing app.
        val servers = AddGroup(
            title = "Your servers",
            entries = listOf(
                AddEntry(
                    way = AddWay.ZALVOTIX,
                    title = "From ZalvoTix",
                    line = if (lpHere) "Your ZalvoTix servers" else "Install the ZalvoTix app first",
                    logo = NetLogo.ZALVOTIX,
                    enabled = lpHere,
                ),
                AddEntry(
                    way = AddWay.BACKUP_SERVER,
                    title = "From a Backup Server",
                    line = if (lpHere) "Pair it in the ZalvoTix app" else "Needs the ZalvoTix app. Tap to install it",
                    logo = NetLogo.BACKUP,
                ),
            ),
        )

        val companies = AddGroup(
            title = "VPN companies",
            entries = listOf(
                AddEntry(
                    way = AddWay.MULLVAD,
                    title = "Mullvad",
                    line = "Sign in with your account number",
                    logo = NetLogo.MULLVAD,
                ),
            ),
        )

        val anything = AddGroup(
            title = "Anything else",
            entries = listOfNotNull(
                AddEntry(
                    way = AddWay.WIREGUARD_FILE,
                    title = "WireGuard file",
                    line = "Import a .conf file",
                    logo = NetLogo.WIREGUARD,
                ),
                if (canScan) {
                    // When canScan is false this branch yields null, which listOfNotNull drops.
                    // This is also the only entry built with no logo.
                    AddEntry(
                        way = AddWay.QR,
                        title = "Scan a QR code",
                        line = "From another screen",
                        logo = null,
                    )
                } else null,
            ),
        )

        // Groups come back in this fixed order, which is the order the chooser renders.
        return listOf(servers, companies, anything)
    }
}
