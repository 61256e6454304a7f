/*
 * WireGuard keys: the check of their written form and new X25519 pairs.
 */
package org.zalvotix.vpn.core

import java.util.Base64
import org.zalvotix.admin.platform.Crypto

/** WireGuard key rules: a key is 32 bytes, written as 44 characters of base64. */
object Wg {
    /** A key pair in its written form. */
    class Keys(val privateKey: String, val publicKey: String)

    /** Whether [key] is 44 characters of standard base64 that decode to 32 bytes. */
    fun validKey(key: String): Boolean =
        key.length == 44 && key.endsWith("=") &&
            runCatching { Base64.getDecoder().decode(key).size == 32 }.getOrDefault(false)

    /** A new X25519 key pair from [crypto]. */
    fun generate(crypto: Crypto): Keys {
        val (priv, pub) = crypto.x25519KeyPair()
        val b64 = Base64.getEncoder()
        return Keys(b64.encodeToString(priv), b64.encodeToString(pub))
    }
}
