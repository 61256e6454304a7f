/*
 * Loads the icon of the app that owns a tunnel, through the loader the host sets.
 */
package org.zalvotix.vpn.core

import androidx.compose.ui.graphics.ImageBitmap

/** Apps' icons by package. Null until the host sets [loader], and for any app it can't draw. */
object OwnerIcons {
    @Volatile var loader: ((String) -> ImageBitmap?)? = null

    fun load(pkg: String): ImageBitmap? = runCatching { loader?.invoke(pkg) }.getOrNull()
}
