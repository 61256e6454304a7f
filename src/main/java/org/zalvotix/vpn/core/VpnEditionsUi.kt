/*
 * Renders a card that lists each extra app granted VPN access, showing its name, key and shortened
 * signature above a full-width outlined Remove button. The subtitle counts only the apps beyond
 * the ZalvoTix app, so an empty list reads "Only the ZalvoTix app" and three apps read "The
 * ZalvoTix app and 3 more".
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.VSpace
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.EditionAccess

/**
 * Lists the apps allowed to use LibreVPN besides the ZalvoTix app, each with
 * its key and signature. Removal is immediate and asks for no confirmation.
 */
@Composable
fun AllowedAppsCard(
    apps: List<AllowedApp>,
    onRemove: (packageName: String) -> Unit,
) {
    LpCard {
        CardTitle(
            icon = LpIcons.shield,
            title = "Apps allowed to use LibreVPN",
            sub = if (apps.isEmpty()) "Only the ZalvoTix app"
            else "The ZalvoTix app and ${apps.size} more",
        )
        // Each app gets 10 dp of space above its details and 6 dp between its details and its
        // button, while an empty list draws nothing after the title.
        apps.forEach { a ->
            VSpace(10)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(a.name, style = MaterialTheme.typography.bodyLarge, color = Lp.strong)
                Text(a.key, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                // The fingerprint is never shown in full, only in the form
                // EditionAccess.shortFingerprint returns, after the word Signature.
                Text("Signature " + EditionAccess.shortFingerprint(a.fingerprint),
                    style = MaterialTheme.typography.labelSmall, color = Lp.faint)
            }
            VSpace(6)
            // The button passes the app's key, not its display name, to onRemove. The card holds
            // no state, so an app leaves the list only when the caller recomposes with a list that
            // lacks it.
            PillButton(
                label = "Remove", icon = LpIcons.x,
                onClick = { onRemove(a.key) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.OUTLINED,
            )
        }
    }
}
