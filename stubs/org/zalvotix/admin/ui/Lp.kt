/*
 * Stand-in for the maker's admin UI module (org.zalvotix.admin.ui): the colours and the
 * placeholder icons this module calls.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.unit.dp

/**
 * The palette, meant for text and accents on the dark navy surfaces the stand-in widgets draw.
 */
object Lp {
    /** Accent for neutral and informational things. */
    val cyan = Color(0xFF38C6E8)

    /** Secondary text. */
    val muted = Color(0xFF9FB0C8)

    /** Positive or connected. */
    val green = Color(0xFF3DD68C)

    /** Errors and danger. */
    val red = Color(0xFFFF6B6B)

    /** Warnings and waiting. */
    val amber = Color(0xFFFFB547)

    /** The quietest text, for keys and captions. */
    val faint = Color(0xFF7D91AE)

    /** Body text. */
    val ink = Color(0xFFE6EDF7)

    /** Titles and emphasised text. */
    val strong = Color(0xFFFFFFFF)
}

/**
 * Placeholder icons: each is a plain solid shape, not the maker's art. Several names share a
 * shape; [Icon][androidx.compose.material3.Icon] tints them like any other vector.
 */
object LpIcons {
    val activity: ImageVector = glyph("activity", PathBuilder::diamond)
    val alert: ImageVector = glyph("alert", PathBuilder::triangleUp)
    val arrowRight: ImageVector = glyph("arrowRight", PathBuilder::triangleRight)
    val bellOff: ImageVector = glyph("bellOff", PathBuilder::disc)
    val bolt: ImageVector = glyph("bolt", PathBuilder::diamond)
    val check: ImageVector = glyph("check", PathBuilder::disc)
    val checkCircle: ImageVector = glyph("checkCircle", PathBuilder::disc)
    val clock: ImageVector = glyph("clock", PathBuilder::disc)
    val cloud: ImageVector = glyph("cloud", PathBuilder::disc)
    val dice: ImageVector = glyph("dice", PathBuilder::square)
    val drive: ImageVector = glyph("drive", PathBuilder::square)
    val eye: ImageVector = glyph("eye", PathBuilder::diamond)
    val file: ImageVector = glyph("file", PathBuilder::square)
    val globe: ImageVector = glyph("globe", PathBuilder::disc)
    val home: ImageVector = glyph("home", PathBuilder::triangleUp)
    val key: ImageVector = glyph("key", PathBuilder::diamond)
    val link: ImageVector = glyph("link", PathBuilder::diamond)
    val lock: ImageVector = glyph("lock", PathBuilder::square)
    val pause: ImageVector = glyph("pause", PathBuilder::square)
    val phone: ImageVector = glyph("phone", PathBuilder::square)
    val plus: ImageVector = glyph("plus", PathBuilder::cross)
    val qr: ImageVector = glyph("qr", PathBuilder::square)
    val server: ImageVector = glyph("server", PathBuilder::square)
    val shield: ImageVector = glyph("shield", PathBuilder::triangleDown)
    val sliders: ImageVector = glyph("sliders", PathBuilder::square)
    val update: ImageVector = glyph("update", PathBuilder::disc)
    val users: ImageVector = glyph("users", PathBuilder::disc)
    val warn: ImageVector = glyph("warn", PathBuilder::triangleUp)
    val wifi: ImageVector = glyph("wifi", PathBuilder::triangleDown)
    val x: ImageVector = glyph("x", PathBuilder::cross, turn = 45f)
}

/** A 24 by 24 vector holding one solid shape drawn by [shape], turned [turn] degrees about its middle. */
private fun glyph(name: String, shape: PathBuilder.() -> Unit, turn: Float = 0f): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addGroup(rotate = turn, pivotX = 12f, pivotY = 12f).addPath(
        pathData = PathData(shape),
        fill = SolidColor(Color.Black),
    ).clearGroup().build()

private fun PathBuilder.disc() {
    moveTo(12f, 4f)
    arcToRelative(8f, 8f, 0f, true, true, 0f, 16f)
    arcToRelative(8f, 8f, 0f, true, true, 0f, -16f)
    close()
}

private fun PathBuilder.square() {
    moveTo(5f, 5f)
    lineTo(19f, 5f)
    lineTo(19f, 19f)
    lineTo(5f, 19f)
    close()
}

private fun PathBuilder.diamond() {
    moveTo(12f, 3f)
    lineTo(21f, 12f)
    lineTo(12f, 21f)
    lineTo(3f, 12f)
    close()
}

private fun PathBuilder.triangleUp() {
    moveTo(12f, 3f)
    lineTo(21f, 20f)
    lineTo(3f, 20f)
    close()
}

private fun PathBuilder.triangleDown() {
    moveTo(4f, 4f)
    lineTo(20f, 4f)
    lineTo(12f, 21f)
    close()
}

private fun PathBuilder.triangleRight() {
    moveTo(6f, 4f)
    lineTo(20f, 12f)
    lineTo(6f, 20f)
    close()
}

private fun PathBuilder.cross() {
    moveTo(10f, 4f)
    lineTo(14f, 4f)
    lineTo(14f, 10f)
    lineTo(20f, 10f)
    lineTo(20f, 14f)
    lineTo(14f, 14f)
    lineTo(14f, 20f)
    lineTo(10f, 20f)
    lineTo(10f, 14f)
    lineTo(4f, 14f)
    lineTo(4f, 10f)
    lineTo(10f, 10f)
    close()
}
