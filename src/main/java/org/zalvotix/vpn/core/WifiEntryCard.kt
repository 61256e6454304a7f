/*
 * One Wi-Fi exception of a net's rule, with the button that takes it off again.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.OneLine
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

/** The Wi-Fi [ssid] the net never turns on over; Remove hands back the rule without it. */
@Composable
fun wifiEntryCard(onRule: (NetRule) -> Unit, rule: NetRule, ssid: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.wifi, Lp.amber, 40.dp)
        Spacer(Modifier.width(12.dp))
        Row(Modifier.weight(1f)) { OneLine(ssid, MaterialTheme.typography.bodyLarge) }
        PillButton("Remove", LpIcons.x, { onRule(NetRules.allow(rule, ssid)) }, style = PillStyle.OUTLINED)
    }
}
