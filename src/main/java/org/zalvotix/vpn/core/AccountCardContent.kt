/*
 * Draws the account-number step of adding a Mullvad network from a shared MullvadAddState. It
 * shows a header row with a badge, title and info button, then the account field, then a
 * full-width Continue pill. The view keeps no state of its own. The field shows the state's
 * account and passes each edit to typed. The pill calls next.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.InfoButton
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.VSpace

/**
 * The account-number view. A Mullvad account number is digits only, grouped in
 * fours; [GroupedText] rebuilds those gaps as you type, and the Continue pill
 * follows [MullvadAddState.canContinue].
 */
class AccountCardContent(private val state: MullvadAddState) {

    @Composable
    fun Content() = with(state) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MullvadBadge(40.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title all the width left in the row, which pushes the
            // InfoButton to the far end.
            Text("Mullvad", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)

            InfoButton(
                "Mullvad account number",
                "The 16 digits on your Mullvad account. LibreVPN keeps them only inside this " +
                        "app's encrypted store, and uses them to add this phone to your " +
                        "account (it takes one of your 5 device places) and to take it off " +
                        "again when you remove the network.",
            )
        }

        VSpace(10)

        // Mullvad numbers are digits only, in groups of four,
        // so the field keeps only digits and adds the gaps while you type.
        TidyField(
            value = account,
            onValueChange = this::typed,
            sanitize = MullvadAccountNumber::digits,
            label = "",
            placeholder = "1234 5678 9012 3456",
            transformation = GroupedText(4),
            leadingIcon = LpIcons.key,
        )

        VSpace(12)

        // enabled mirrors canContinue on each recomposition, so next can only be tapped while the
        // state allows it.
        PillButton(
            label = "Continue",
            icon = LpIcons.arrowRight,
            onClick = this::next,
            enabled = canContinue,
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE,
        )
    }
}
