/*
 * Converts text to and from file bytes. encode normalises line endings, optionally prepends a BOM
 * and then encodes. decode picks a charset from a BOM, a strict UTF-8 check or Big5, and returns
 * the text together with that charset.
 */
package com.quatato.docscan

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** TXT 的編碼：存檔可加 BOM、換成 CRLF；讀檔依 BOM → UTF-8 → Big5 判斷。 */
object TextCodec {

    class Decoded(val text: String, val charset: Charset)

    private val BIG5 by lazy { Charset.forName("Big5") }

    fun encode(text: String, cs: Charset, bom: Boolean, crlf: Boolean): ByteArray {
        // \r\n is listed before \r so a CRLF pair is replaced once; "a\r\nb\rc\nd" comes out with
        // three CRLF breaks.
        val t = if (crlf) text.replace(Regex("\r\n|\r|\n"), "\r\n") else text
        // The BOM is added as U+FEFF before encoding, so its bytes follow cs, for example EF BB BF
        // in UTF-8.
        return (if (bom) "\uFEFF" + t else t).toByteArray(cs)
    }

    // Never throws: bad bytes become U+FFFD, so a cut prefix (Preview.txt) is fine.
    fun decode(b: ByteArray): Decoded {
        fun starts(vararg h: Int) = b.size >= h.size && h.indices.all { b[it] == h[it].toByte() }
        // BOMs are checked first, then strict UTF-8 validity of the whole buffer, and Big5 is the
        // fallback.
        val (cs, skip) = when {
            starts(0xEF, 0xBB, 0xBF) -> Charsets.UTF_8 to 3
            starts(0xFF, 0xFE) -> Charsets.UTF_16LE to 2
            starts(0xFE, 0xFF) -> Charsets.UTF_16BE to 2
            isUtf8(b) -> Charsets.UTF_8 to 0
            else -> BIG5 to 0   // 舊電腦存的繁體中文檔
        }
        // skip drops the BOM bytes so the text does not start with U+FEFF.
        return Decoded(String(b, skip, b.size - skip, cs), cs)
    }

    /**
     * REPORT makes any invalid sequence throw, which runCatching turns into false; an empty array
     * counts as UTF-8.
     */
    private fun isUtf8(b: ByteArray) = runCatching {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(b))
    }.isSuccess
}
