/*
 * Sorts scanned QR text into a usable WireGuard config or a refusal with a plain message, and
 * picks an unused label. read checks in order: blank input, no [Interface] marker,
 * WgConfFile.parse returning null, then a null privateKey. Only text passing all four becomes
 * WgScan.Config. freeName does not depend on read.
 */
package org.zalvotix.vpn.core

/**
 * Reads a scanned QR code and reports what should happen with it.
 *
 * Checks the text in order, the most general check first:
 *
 *   1. nothing at all was read
 *   2. it isn't a WireGuard config
 *   3. it has no private key to sign in with
 *   4. otherwise it is good.
 */
object WgQrImport {

    /** The message shown when no QR code was read. */
    const val NOTHING = "No QR code was read."

    /** The message shown for a code that is not a WireGuard config. */
    const val NOT_WIREGUARD = "That QR code is not a WireGuard config."

    /** The message shown when the config holds no private key. */
    const val NO_KEY = "That WireGuard config has no private key, so it can't be used."

    /**
     * Look at a few lines of scanned text.
     *
     * A QR code simply holds text, so the scanner gives us whatever
     * was on it. We read it back as a WireGuard config and reject
     * anything else.
     */
    fun read(text: String?): WgScan {
        // Null and whitespace-only input both end up empty, so both get NOTHING.
        val raw = (text ?: "").trim()
        if (raw.isEmpty()) return WgScan.Refused(NOTHING)

        // An [Interface] section is the very marker of a WireGuard
        // config, so anything without one is some other kind of QR
        // code entirely, a web address or plain words.
        if (!raw.contains("[Interface]", ignoreCase = true)) {
            return WgScan.Refused(NOT_WIREGUARD)
        }
        // Text that has the marker but still fails to parse gets the same message as text without
        // it.
        val parsed = WgConfFile.parse(raw) ?: return WgScan.Refused(NOT_WIREGUARD)
        if (parsed.privateKey == null) return WgScan.Refused(NO_KEY)
        // What is stored is the trimmed text plus one newline, not the scanner's text as it came.
        return WgScan.Config(raw + "\n")
    }

    /**
     * Choose a label for a scanned config.
     *
     * Start with "WireGuard" and add a number (2, 3, ... 99) until the
     * name no longer matches any saved label. Throws
     * [NoSuchElementException] when every numbered name is taken.
     */
    fun freeName(taken: Collection<String>, base: String = "WireGuard"): String {
        // Saved labels are matched without regard to case or surrounding spaces, so taken {"
        // wireguard", "WireGuard 2"} yields "WireGuard 3".
        val used = taken.map { it.trim().lowercase() }.toSet()
        if (base.lowercase() !in used) return base
        for (i in 2..99) {
            val candidate = "$base $i"
            if (candidate.lowercase() !in used) return candidate
        }
        // Reached only when base and base 2 through base 99, 99 names in all, are taken.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
