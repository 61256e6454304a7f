/*
 * Parses IPv4 and IPv6 ranges written as address/length and does their arithmetic: containment,
 * overlap and subtraction. Host bits are cleared on parse, so a range prints as its network.
 */
package org.zalvotix.vpn.core

import java.math.BigInteger
import java.net.InetAddress

/**
 * An address range: the network [value] of a [bits]-long prefix, IPv6 when [v6]. A bare address
 * is its own host range (/32 or /128). Ranges of different families never meet.
 */
class Prefix private constructor(val value: BigInteger, val bits: Int, val v6: Boolean) {
    private val width get() = if (v6) 128 else 32

    /** Whether every address of [other] lies in this range. */
    fun contains(other: Prefix): Boolean =
        v6 == other.v6 && other.bits >= bits && other.value.shiftRight(width - bits) == value.shiftRight(width - bits)

    /** Whether the two ranges share any address. */
    fun overlaps(other: Prefix): Boolean = contains(other) || other.contains(this)

    /** The two halves of this range, one bit longer. */
    private fun halves(): List<Prefix> =
        listOf(Prefix(value, bits + 1, v6), Prefix(value.setBit(width - bits - 1), bits + 1, v6))

    override fun toString(): String {
        val bytes = value.toByteArray().takeLast(width / 8).toByteArray()
        val full = ByteArray(width / 8 - bytes.size) + bytes
        return (if (v6) v6Text(full) else full.joinToString(".") { (it.toInt() and 0xff).toString() }) + "/$bits"
    }

    override fun equals(other: Any?) = other is Prefix && other.value == value && other.bits == bits && other.v6 == v6

    override fun hashCode() = value.hashCode() * 31 + bits

    companion object {
        /** Private, link-local and unique-local IPv4 space: what stays on the local network. */
        val LOCAL4: List<Prefix> = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16").map { parse(it)!! }

        /** Link-local and unique-local IPv6 space. */
        val LOCAL6: List<Prefix> = listOf("fc00::/7", "fe80::/10").map { parse(it)!! }

        /** "10.1.2.0/24", "10.1.2.3" or "fd00::/8"; null for anything else. No name is looked up. */
        fun parse(text: String): Prefix? {
            val s = text.trim()
            val addr = s.substringBefore('/')
            val bytes = if (':' in addr) v6Bytes(addr) else v4Bytes(addr)
            bytes ?: return null
            val width = bytes.size * 8
            val bits = if ('/' in s) s.substringAfter('/').takeIf { it.all(Char::isDigit) }?.toIntOrNull() ?: return null else width
            if (bits !in 0..width) return null
            val mask = BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE).shiftRight(bits).not()
            return Prefix(BigInteger(1, bytes).and(mask), bits, width == 128)
        }

        /** What is left of [from] once every range of [remove] is taken out, as the fewest ranges. */
        fun subtract(from: List<Prefix>, remove: List<Prefix>): List<Prefix> =
            remove.fold(from) { left, r ->
                left.flatMap { p -> cut(p, r) }
            }

        private fun cut(p: Prefix, r: Prefix): List<Prefix> = when {
            r.contains(p) -> emptyList()
            !p.contains(r) -> listOf(p)
            else -> p.halves().flatMap { cut(it, r) }
        }

        private fun v4Bytes(s: String): ByteArray? {
            val parts = s.split('.')
            if (parts.size != 4) return null
            return parts.map { part ->
                if (part.isEmpty() || part.length > 3 || !part.all(Char::isDigit)) return null
                part.toInt().takeIf { it <= 255 }?.toByte() ?: return null
            }.toByteArray()
        }

        private fun v6Bytes(s: String): ByteArray? {
            if (!s.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }) return null
            // A literal with ':' is read as IPv6 by the JDK, without any lookup.
            val a = runCatching { InetAddress.getByName("[$s]") }.getOrNull() ?: return null
            val b = a.address
            // The JDK gives a mapped ::ffff:a.b.c.d back as IPv4; keep it in IPv6 form.
            return if (b.size == 4) ByteArray(10) + byteArrayOf(-1, -1) + b else b
        }

        /** The short IPv6 form: the longest run of two or more zero groups becomes "::". */
        private fun v6Text(b: ByteArray): String {
            val g = (0 until 8).map { ((b[2 * it].toInt() and 0xff) shl 8) or (b[2 * it + 1].toInt() and 0xff) }
            var best = -1
            var bestLen = 1
            var i = 0
            while (i < 8) {
                var j = i
                while (j < 8 && g[j] == 0) j++
                if (j - i > bestLen) {
                    best = i
                    bestLen = j - i
                }
                i = maxOf(j, i + 1)
            }
            val hex = g.map { Integer.toHexString(it) }
            if (best < 0) return hex.joinToString(":")
            return hex.subList(0, best).joinToString(":") + "::" + hex.subList(best + bestLen, 8).joinToString(":")
        }
    }
}
