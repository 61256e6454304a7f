/*
 * Stand-in for the maker's admin module (org.zalvotix.admin.platform): X25519 keys from the JDK.
 */
package org.zalvotix.admin.platform

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement

/** Real X25519 key pairs, as the raw 32-byte forms WireGuard uses. */
open class Crypto {
    /** A fresh pair: (private key, public key), 32 bytes each. */
    open fun x25519KeyPair(): Pair<ByteArray, ByteArray> {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val priv = (kp.private as XECPrivateKey).scalar.get()
        return priv to x25519Public(priv)
    }

    /** The public key of a raw private key: the scalar times the base point (u = 9). */
    open fun x25519Public(privateKey: ByteArray): ByteArray {
        val kf = KeyFactory.getInstance("XDH")
        val priv = kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey))
        val base = kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
        return KeyAgreement.getInstance("X25519").run {
            init(priv)
            doPhase(base, true)
            generateSecret()
        }
    }
}
