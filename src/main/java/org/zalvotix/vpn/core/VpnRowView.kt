package org.zalvotix.vpn.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/** One partner row as drawn in the list. */
class VpnRowView(
    val id: String,
    val title: String,
    val line: String,
    val logo: NetLogo,
    /** A partner's own icon for the row badge, or null when it has none. */
    val partnerIcon: ImageBitmap? = null,
    val on: Boolean,
    val switchable: Boolean = true,
    val state: VpnState,
    /** Seconds this row has been connected, for the statusline. */
    val upSecs: Long = 0,
    /** Received bytes. */
    val rx: Long = 0,
    /** Transmitted bytes, see [rx]. */
    val tx: Long = 0,
    /** What the connect is waiting on, or null. */
    val waiting: String? = null,
    /** A launch error the statusline says outright. */
    val error: String? = null,
    /** The tint for the row's line, or null. */
    val lineTint: Color? = null,
)
