/*
 * Reduces operator-typed text to account digits in three ways: strict validation, lenient digit
 * capture for input fields, and grouped display.
 */
package org.zalvotix.vpn.core

/**
 * Normalize what the operator typed into a Mullvad account number: keep the digits,
 * accept them only as exactly 16 (spaces and dashes allowed between), drop anything else.
 */
object MullvadAccountNumber {

    /**
     * The 16 digits when [text] is a well-formed account number (digits plus spaces/dashes
     * only, exactly 16 digits), else null.
     */
    fun clean(text: String): String? {
        val d = text.filter { it.isDigit() }
        if (d.length != 16) return null
        // For example, "1234 5678-9012 3456" keeps 16 digits and passes, while "1234x5678 9012
        // 3456" also has 16 digits but fails here on the 'x'.
        if (!text.all { it.isDigit() || it == ' ' || it == '-' }) return null
        return d
    }

    /** The digits kept, capped at 16. */
    fun digits(text: String): String = text.filter { it.isDigit() }.take(16)

    /** Typed digits grouped 4-4-4-4 for display. */
    fun spaced(text: String): String =
        text.filter { it.isDigit() }.take(16).chunked(4).joinToString(" ")
}
