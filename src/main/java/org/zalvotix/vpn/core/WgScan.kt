package org.zalvotix.vpn.core

/**
 * What to do with a scanned WireGuard QR code.
 *
 * This is the result of looking at the code. [Config] means it is
 * good: the text is there, ready to add as a new account. [Refused]
 * means it is not usable: the words say why, in plain language.
 */
sealed class WgScan {
    /** A good WireGuard config, ready to store. */
    class Config(val text: String) : WgScan()

    /** A code we will not use, with a short plain reason to show. */
    class Refused(val words: String) : WgScan()
}
