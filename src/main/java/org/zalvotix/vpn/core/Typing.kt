/*
 * Wraps a text field's change handler so a normalizer reshapes input while the caret stays beside
 * the same typed characters. step runs the normalizer on the text up to the caret to find the
 * caret's new offset. digits, lowerNoSpaces and upperNoSpaces build normalizers to pass into it.
 */
package org.zalvotix.vpn.core

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Normalizes a text field while it is typed, keeping the caret in place.
 */
object Typing {

    /**
     * Slot this into `onValueChange`. [format] is the field's normalizer, and
     * is called **twice** — once on the whole text, once on the prefix before
     * the caret — so it must never insert characters, or the caret drifts.
     * Passes [next] through unchanged when the text did not change or
     * [format] leaves it as it is.
     */
    fun step(before: TextFieldValue, next: TextFieldValue, format: (String) -> String): TextFieldValue {
        // Caret moves and selection changes with the same text keep their selection untouched.
        if (next.text == before.text) return next
        val out = format(next.text)
        if (out == next.text) return next
        // Clamped so substring cannot go past the text.
        val end = next.selection.end.coerceIn(0, next.text.length)
        // With digits(4) and "12a3" typed with the caret after the 'a' (end 3), the prefix "12a"
        // becomes "12", so the caret lands at 2 in "123".
        val cursor = format(next.text.substring(0, end)).length.coerceAtMost(out.length)
        return TextFieldValue(out, TextRange(cursor))
    }

    /** Digits only, at most [max] of them. */
    fun digits(max: Int): (String) -> String = { s -> s.filter(Char::isDigit).take(max) }

    /** Lowercase with whitespace removed, at most [max] characters. */
    fun lowerNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String =
        { s -> s.filterNot { it.isWhitespace() }.map { it.lowercaseChar() }.joinToString("").take(max) }

    /** Uppercase with whitespace removed, at most [max] characters. */
    fun upperNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String =
        { s -> s.filterNot { it.isWhitespace() }.map { it.uppercaseChar() }.joinToString("").take(max) }
}
