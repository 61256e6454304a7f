/*
 * Turns a NetCarries answer into a one-line summary and the rows of a detail screen. Both branch
 * on two flags: all means everything is routed through the network, and known means its names have
 * arrived. all is checked before known everywhere, so an all network never shows as waiting.
 */
package org.zalvotix.vpn.core

/**
 * The words a [NetCarries] answer becomes: a network's reach turned into
 * sentences and rows.
 *
 * Everything here is pure and deterministic in its inputs: the carried
 * names render verbatim, and a network that has not shared its names yet
 * renders as waiting, never as an empty list read as "carries nothing".
 */
object Carries {
    /** Minimum ZalvoTix version needed to carry a network. */
    const val NEEDS: String = "ZalvoTix 0.10.114"

    /** the face for a named network that has not shared its names */
    const val WAITING: String = "Waiting for its server to share its names"

    /** the one-line route summary, or null without a [NetCarries] answer. */
    fun summary(
        title: String,
        c: NetCarries?,
    ): String? =
        when {
            c == null -> null
            c.all -> "Carries: All your internet"
            !c.known -> WAITING
            else -> {
                // Suffixes win over names. For example, suffixes ["a.lan"] gives "Carries: Home
                // only · a.lan", and with both lists empty the note is dropped.
                val first = c.suffixes.firstOrNull() ?: c.names.firstOrNull()
                val note = first?.let { " · $it" }.orEmpty()
                "Carries: $title only$note"
            }
        }

    /** a named network waiting on its server's shared names (not fatal). */
    fun waiting(c: NetCarries?): Boolean = c != null && !c.all && !c.known

    private fun plain(ip: String): String = ip.substringBefore('/').trim()

    /** the detail screen's rows for a network titled [title]. */
    fun rows(
        title: String,
        c: NetCarries,
    ): List<CarryRow> =
        buildList {
            // The private network row always comes first, even while names are still waiting.
            add(
                CarryRow(
                    "network",
                    "Its private network",
                    c.network.joinToString(", ").ifBlank { "None" },
                    CarryTone.GOOD,
                ),
            )
            // all also counts as known here, so an all network lists its own addresses and names
            // instead of waiting.
            if (c.known || c.all) {
                val own =
                    c.own
                        .map(::plain)
                        .joinToString(" · ")
                        .ifBlank { "None, only its private network" }
                add(CarryRow("own", "Its own addresses", own, CarryTone.GOOD))
                val names =
                    buildList {
                        c.suffixes.forEach { add("$it and everything under it") }
                        if (c.names.isNotEmpty()) {
                            // Names are shown only as a count. For example, three names give "3
                            // other names" and one gives "1 other name".
                            add(if (c.names.size == 1) "1 other name" else "${c.names.size} other names")
                        }
                    }.joinToString(" · ").ifBlank { "None" }
                add(CarryRow("names", "Names it answers", names, CarryTone.GOOD))
            } else {
                // Without names, this single amber row replaces both the own and names rows, so
                // the screen has four rows instead of five.
                add(CarryRow("waiting", "Its names", WAITING, CarryTone.AMBER))
            }
            // With all on, everything else goes through the network and is marked amber; otherwise
            // normal traffic and DNS are marked good.
            add(
                if (c.all) {
                    CarryRow("else", "Everything else", "Goes through $title too", CarryTone.AMBER)
                } else {
                    CarryRow(
                        "else",
                        "Everything else",
                        "Your normal connection and your normal DNS",
                        CarryTone.GOOD,
                    )
                },
            )
            // The switch row takes the OFF tone whenever all is false.
            add(
                CarryRow(
                    "all",
                    "Use for all my internet",
                    if (c.all) {
                        "On · everything goes through $title"
                    } else {
                        "Off · only switch on if you really want this"
                    },
                    if (c.all) CarryTone.AMBER else CarryTone.OFF,
                ),
            )
        }
}
