/*
 * Tests TextCodec.decode, which picks a charset by BOM first, then UTF-8, then Big5, and returns
 * the text together with that charset. It also tests encode, which can prepend a BOM and turn line
 * ends into CRLF. decode must not throw on cut or malformed bytes.
 */
package com.quatato.docscan

import java.nio.charset.Charset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TextCodecTest {
    private val big5 = Charset.forName("Big5")
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test fun decodePicksBomThenUtf8ThenBig5() {
        val cases = listOf(
            bytes(0xEF, 0xBB, 0xBF) + "中文".toByteArray() to ("中文" to Charsets.UTF_8),
            bytes(0xFF, 0xFE) + "文".toByteArray(Charsets.UTF_16LE) to ("文" to Charsets.UTF_16LE),
            bytes(0xFE, 0xFF) + "文".toByteArray(Charsets.UTF_16BE) to ("文" to Charsets.UTF_16BE),
            "繁體 abc".toByteArray() to ("繁體 abc" to Charsets.UTF_8),
            "繁體中文檔".toByteArray(big5) to ("繁體中文檔" to big5),
        )
        for ((b, want) in cases) TextCodec.decode(b).let { assertEquals(want, it.text to it.charset) }
    }

    @Test fun cutOrOddInputNeverThrows() {
        val u = "中文字".toByteArray()
        // Cutting at every length splits multi-byte UTF-8 characters partway through.
        for (n in u.indices) TextCodec.decode(u.copyOf(n))
        // The odd inputs are a partial UTF-8 BOM, half of a UTF-16 BOM, a UTF-16LE BOM followed by
        // one odd byte, and a Big5 lead byte with an invalid trail byte.
        for (b in listOf(bytes(0xEF, 0xBB), bytes(0xFF), bytes(0xFF, 0xFE, 0x41), bytes(0x81, 0xFF))) TextCodec.decode(b)
    }

    @Test fun encodeAddsBomAndCrlf() {
        // \n, \r\n and a lone \r all become \r\n, and the UTF-8 BOM is written first.
        assertArrayEquals(bytes(0xEF, 0xBB, 0xBF) + "a\r\nb\r\nc\r\n中".toByteArray(),
            TextCodec.encode("a\nb\r\nc\r中", Charsets.UTF_8, true, true))
        // With both flags false the text is only encoded: there is no BOM and \n is kept.
        assertArrayEquals("a\n中".toByteArray(big5), TextCodec.encode("a\n中", big5, false, false))
    }
}
