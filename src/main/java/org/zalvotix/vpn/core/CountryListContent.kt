/*
 * Lists every country in the shared MullvadAddState as a selectable row with a pluralised server
 * count. Tapping a row passes its code to pickCountry.
 */
package org.zalvotix.vpn.core

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/**
 * The country view: one row per country, with its server count.
 */
class CountryListContent(private val state: MullvadAddState) {

    @Composable
    fun Content() = with(state) {
        CardTitle(LpIcons.globe, "Country")

        for (country in countries) {
            // The singular is used only for exactly one: 1 gives "1 server", while 0 and 12 give
            // "0 servers" and "12 servers".
            val count = country.servers.let { n -> "$n server${if (n == 1) "" else "s"}" }
            PickRow(
                title = country.name,
                sub = count,
                selected = this.country == country.code,
                onClick = { pickCountry(country.code) },
                icon = LpIcons.globe,
                flag = country.name,
            )
        }
    }
}
