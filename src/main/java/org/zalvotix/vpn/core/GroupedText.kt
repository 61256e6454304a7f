/*
 * Shows text with a separator between fixed-size blocks without changing the stored value, and
 * maps cursor positions between the raw and shown forms.
 */
package org.zalvotix.vpn.core

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Visually groups characters into blocks of [size] separated by [sep], with cursor offsets mapped. */
class GroupedText(private val size: Int, private val sep: Char = ' ') : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = buildString {
            raw.forEachIndexed { i, c ->
                if (i > 0 && i % size == 0) append(sep)
                append(c)
            }
        }
        return TransformedText(AnnotatedString(out), mapping(raw.length, out.length))
    }

    fun mapping(length: Int, shown: Int) = object : OffsetMapping {
        override fun originalToTransformed(offset: Int) =
            (offset + if (offset > 0) (offset - 1) / size else 0).coerceIn(0, shown)

        // Each block plus separator spans size+1 shown characters: with size 4, shown 5 maps to 4
        // and 6 maps to 5.
        override fun transformedToOriginal(offset: Int) = (offset - offset / (size + 1)).coerceIn(0, length)
    }

    override fun equals(other: Any?) = other is GroupedText && other.size == size && other.sep == sep
    override fun hashCode() = size * 31 + sep.code
}
