/*
 * The row that adds the Wi-Fi the device is on now to a net's exceptions.
 */
package org.zalvotix.vpn.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

/** A tap calls [addCurrent], which the host answers with the Wi-Fi it is on. */
@Composable
fun addCurrentEntry(addCurrent: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = addCurrent), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.plus, Lp.cyan, 40.dp)
        Spacer(Modifier.width(12.dp))
        OneLine("Add the Wi-Fi I'm on now", MaterialTheme.typography.bodyLarge)
    }
}
