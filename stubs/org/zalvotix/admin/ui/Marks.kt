/*
 * Stand-in for the maker's admin UI module (org.zalvotix.admin.ui): app icons, flags, provider
 * logos and server marks. No art is shipped, so each is drawn as a lettered tile.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Product

/** Bundled app icons by name. The stand-in ships none. */
object AppIcons {
    /** The icon called [name], or null when there is none. */
    fun of(name: String): ImageBitmap? = null
}

/** Country flags by name. The stand-in ships none. */
object Flags {
    /** Whether a flag for [flag] can be drawn. */
    fun has(flag: String): Boolean = false
}

/** The bundled icon [name] at [size], or a lettered tile when there is none. */
@Composable
fun AppIconImage(name: String, size: Dp) {
    val bitmap = AppIcons.of(name)
    if (bitmap != null) {
        Image(bitmap, name, Modifier.size(size).clip(RoundedCornerShape(size / 5)))
    } else {
        LetterTile(name, size, Color(0xFF2C4262), Lp.ink, name)
    }
}

/** The flag for [flag], [size] tall: here a tile with its first two letters. */
@Composable
fun CountryFlag(flag: String, size: Dp) {
    LetterTile(flag.take(2), size, Color(0xFF2C4262), Lp.ink, flag, width = size * 1.4f)
}

/** A VPN provider's logo at [size]; [name] is what screen readers hear. */
@Composable
fun ProviderLogo(provider: String, size: Dp, name: String) {
    LetterTile(name.ifEmpty { provider }, size, Lp.amber, Color(0xFF192E45), name)
}

/** The mark of a server running [products], at [size]: a tile with their initials. */
@Composable
fun ServerMark(products: List<Product>, size: Dp) {
    LetterTile(
        products.joinToString("") { it.name.take(1) },
        size,
        Color(0xFF145A6E),
        Lp.strong,
        products.joinToString(", ") { it.name.lowercase() },
    )
}

/** A rounded tile holding up to two capital letters of [text]. */
@Composable
private fun LetterTile(
    text: String,
    size: Dp,
    back: Color,
    ink: Color,
    description: String,
    width: Dp = size,
) {
    Box(
        Modifier
            .size(width, size)
            .clip(RoundedCornerShape(size / 5))
            .background(back)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text.take(2).uppercase(),
            color = ink,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
