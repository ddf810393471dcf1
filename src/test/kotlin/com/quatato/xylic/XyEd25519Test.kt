/*
 * Checks XyEd25519.verify against a known good empty-message vector. It also checks that each
 * change to that vector is refused: a different message, one flipped bit in R or in S, a changed
 * public key, a truncated signature, and an S raised by the group order.
 */
package com.quatato.xylic

import java.math.BigInteger
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class XyEd25519Test {
    // RFC 8032 §7.1 TEST 1（空訊息）
    private val pub = LicRules.hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a")
    private val sig = LicRules.hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b")

    @Test fun rfc8032Vector() {
        assertTrue(XyEd25519.verify(pub, ByteArray(0), sig))
        assertFalse(XyEd25519.verify(pub, byteArrayOf(0), sig))
        for (i in listOf(0, 40)) {
            // Byte 0 lies in R and byte 40 lies in S, so each half of the signature is tested.
            val bad = sig.copyOf(); bad[i] = (bad[i].toInt() xor 1).toByte()
            assertFalse("bit in byte $i", XyEd25519.verify(pub, ByteArray(0), bad))
        }
        val badPub = pub.copyOf(); badPub[5] = (badPub[5].toInt() xor 1).toByte()
        assertFalse(XyEd25519.verify(badPub, ByteArray(0), sig))
        // A 63-byte signature must be refused.
        assertFalse(XyEd25519.verify(pub, ByteArray(0), sig.copyOf(63)))
    }

    @Test fun sPlusQIsRejected() {
        // S 加上群階 q 在數學上仍成立，但不是唯一編碼，必須拒收
        val q = BigInteger.TWO.pow(252).add(BigInteger("27742317777372353535851937790883648493"))
        // S is the second 32 bytes, stored little-endian, so it is reversed into big-endian for
        // BigInteger.
        val s = BigInteger(1, sig.copyOfRange(32, 64).reversedArray()).add(q)
        // The value is turned back to little-endian. copyOf(32) trims or pads toBigInteger's sign
        // byte, and S + q still fits in 32 bytes.
        val le = s.toByteArray().reversedArray().copyOf(32)
        assertFalse(XyEd25519.verify(pub, ByteArray(0), sig.copyOfRange(0, 32) + le))
    }
}
