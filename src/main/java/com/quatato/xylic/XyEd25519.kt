/*
 * Checks Ed25519 signatures with BigInteger arithmetic modulo P. verify decodes the key and R
 * through decompress and recoverX, hashes R, key and message with hModQ, then compares S·G with R
 * + h·A using mul, add and equal. The init block must set D and SQRT_M1 before deriving G, because
 * recoverX reads both.
 */
package com.quatato.xylic

import java.math.BigInteger
import java.security.MessageDigest

// Ed25519 signature verification over SHA-512.
// Verify-only, non-constant-time, public inputs only.
object XyEd25519 {
    private val TWO = BigInteger.valueOf(2)
    private val P = TWO.pow(255).subtract(BigInteger.valueOf(19))              // 2^255-19
    private val Q = TWO.pow(252).add(BigInteger("27742317777372353535851937790883648493"))
    private val D: BigInteger                                                  // -121665/121666
    private val SQRT_M1: BigInteger                                            // 2^((p-1)/4)

    private fun inv(x: BigInteger): BigInteger = x.modPow(P.subtract(TWO), P)

    // Extended coordinates (X, Y, Z, T).
    private class Pt(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    // Twisted Edwards unified addition.
    private fun add(p0: Pt, q0: Pt): Pt {
        // a and b pair the (Y−X) and (Y+X) products, c is 2·d·T1·T2 and dd is 2·Z1·Z2; the formula
        // also holds when both inputs are the same point, which lets mul double with it.
        val a = (p0.y.subtract(p0.x)).multiply(q0.y.subtract(q0.x)).mod(P)
        val b = (p0.y.add(p0.x)).multiply(q0.y.add(q0.x)).mod(P)
        val c = TWO.multiply(p0.t).multiply(q0.t).multiply(D).mod(P)
        val dd = TWO.multiply(p0.z).multiply(q0.z).mod(P)
        val e = b.subtract(a); val f = dd.subtract(c); val g = dd.add(c); val h = b.add(a)
        return Pt(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P))
    }

    // Scalar mult, double-and-add.
    private fun mul(s0: BigInteger, p0: Pt): Pt {
        // The result starts at the identity (0, 1, 1, 0), so a zero scalar returns it. Bits are
        // read low to high while p doubles; for example, s = 5 (binary 101) adds p and 4p.
        var s = s0; var q0 = Pt(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
        var p = p0
        while (s.signum() > 0) {
            if (s.testBit(0)) q0 = add(q0, p)
            p = add(p, p); s = s.shiftRight(1)
        }
        return q0
    }

    // Point equality in projective coords.
    private fun equal(p: Pt, q: Pt): Boolean =
        p.x.multiply(q.z).subtract(q.x.multiply(p.z)).mod(P).signum() == 0 &&
            p.y.multiply(q.z).subtract(q.y.multiply(p.z)).mod(P).signum() == 0

    // Recover x from y and sign bit (caller clears bit 255 of y).
    private fun recoverX(y: BigInteger, sign: Int): BigInteger? {
        // Rejecting y at or above P gives each field element one encoding.
        if (y >= P) return null
        val x2 = (y.multiply(y).subtract(BigInteger.ONE))
            .multiply(inv(D.multiply(y.multiply(y)).add(BigInteger.ONE))).mod(P)
        // x = 0 has no negative twin, so a set sign bit with it is invalid.
        if (x2.signum() == 0) return if (sign != 0) null else BigInteger.ZERO
        // sqrt: x = x2^((p+3)/8) mod p
        var x = x2.modPow(P.add(BigInteger.valueOf(3)).divide(BigInteger.valueOf(8)), P)
        // The power yields a root of either x2 or −x2, and multiplying by SQRT_M1 handles the
        // second case; if the square still misses, x2 has no root and the point is off the curve.
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P)
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) return null
        // The sign bit selects the odd root, and P − x flips parity because P is odd.
        if (x.testBit(0).let { if (it) 1 else 0 } != sign) x = P.subtract(x)
        return x
    }

    private fun le(b: ByteArray, from: Int = 0, len: Int = b.size): BigInteger {
        // The last byte becomes the first big-endian byte, and signum 1 keeps the value
        // non-negative even when its top bit is set.
        val be = ByteArray(len) { b[from + len - 1 - it] }     // little-endian → BigInteger(BE)
        return BigInteger(1, be)
    }

    private fun decompress(b: ByteArray): Pt? {
        if (b.size != 32) return null
        val s = le(b)
        // Bit 255 of the 32-byte encoding is the sign of x, and the other 255 bits are y.
        val sign = if (s.testBit(255)) 1 else 0
        val y = s.clearBit(255)
        val x = recoverX(y, sign) ?: return null
        return Pt(x, y, BigInteger.ONE, x.multiply(y).mod(P))
    }

    // SHA-512 of the concatenated parts, read little-endian, mod q.
    private fun hModQ(vararg parts: ByteArray): BigInteger {
        val md = MessageDigest.getInstance("SHA-512")
        for (p in parts) md.update(p)
        return le(md.digest()).mod(Q)
    }

    // Verify(public 32B, msg, sig 64B) → valid:
    //   R = sig[:32]; S = sig[32:]; S<q; h = H(R || A || msg) mod q
    //   S·B == R + h·A
    fun verify(`public`: ByteArray, msg: ByteArray, signature: ByteArray): Boolean {
        try {
            if (`public`.size != 32 || signature.size != 64) return false
            val a = decompress(`public`) ?: return false
            val rEnc = signature.copyOfRange(0, 32)
            val r = decompress(rEnc) ?: return false
            val s = le(signature, 32, 32)
            // An S at or above q is rejected, not reduced.
            if (s >= Q) return false
            val h = hModQ(rEnc, `public`, msg)
            val sb = mul(s, G)
            val hA = mul(h, a)
            // The points are compared projectively, so the different Z values from the separate
            // mul and add chains do not matter; any exception in decoding or hashing yields false.
            return equal(sb, add(r, hA))
        } catch (e: Exception) {
            return false
        }
    }

    private val G: Pt

    init {
        D = BigInteger.valueOf(-121665).multiply(inv(BigInteger.valueOf(121666))).mod(P)
        SQRT_M1 = TWO.modPow(P.subtract(BigInteger.ONE).divide(BigInteger.valueOf(4)), P)
        val gy = BigInteger.valueOf(4).multiply(inv(BigInteger.valueOf(5))).mod(P)
        val gx = recoverX(gy, 0)!!
        G = Pt(gx, gy, BigInteger.ONE, gx.multiply(gy).mod(P))
    }
}
