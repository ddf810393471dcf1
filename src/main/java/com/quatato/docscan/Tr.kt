/*
 * Classifies text by script and tidies recognized text for display. count tallies code points into
 * hangul, kana, han and Latin buckets, and pickScript and scriptOfText turn those tallies into a
 * Script using fixed thresholds. joinLines, fixCaps, mark and langName format body text, block
 * markers and language labels. Every function is pure and keeps no shared state, so calls may come
 * in any order.
 */
package com.quatato.docscan

/**
 * 跨語譯用的純函式，無平台相依。
 */
object Tr {
    enum class Script {
        LATIN,
        JA,
        KO,
        ZH
    }

    class Counts(val hangul: Int, val kana: Int, val han: Int, val latin: Int)

    /**
     * Both tests must hold, so digits and punctuation never count as Latin.
     */
    fun isLatin(c: Int): Boolean = Character.isLetter(c) &&
        Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN

    /**
     * 字元種類計數（單一掃描）：韓文、假名、漢字、拉丁字母。
     */
    fun count(s: String): Counts {
        var hangul = 0
        var kana = 0
        var han = 0
        var latin = 0
        // Iterating code points counts each supplementary-plane han character once. Each code
        // point lands in at most one bucket, with the when order settling any overlap, and
        // anything else is ignored.
        s.codePoints().forEach { c ->
            when {
                isHangul(c) -> hangul++
                isKana(c) -> kana++
                isHan(c) -> han++
                isLatin(c) -> latin++
            }
        }
        return Counts(hangul, kana, han, latin)
    }

    /**
     * 從各語言辨識結果的字元計數決定來源腳本。
     * 韓文：hangul ≥ 4、hangul×2 ≥ kana、hangul×3 ≥ latin；日文：kana ≥ 3；
     * 中文：han ≥ 6 且 han×3 ≥ latin；其餘為 LATIN。
     */
    fun pickScript(latin: Counts, ja: Counts, ko: Counts): Script {
        // Each test reads a different recognizer's counts: hangul from ko, kana and han from ja,
        // and letters from latin. For example, ko.hangul 5, ja.kana 8 and latin.latin 12 give KO,
        // because 10 ≥ 8 and 15 ≥ 12.
        if (ko.hangul >= 4 && ko.hangul * 2 >= ja.kana && ko.hangul * 3 >= latin.latin) {
            return Script.KO
        }
        if (ja.kana >= 3) return Script.JA
        // Chinese is judged from the ja result's han count, and only after kana has ruled out
        // Japanese.
        if (ja.han >= 6 && ja.han * 3 >= latin.latin) return Script.ZH
        return Script.LATIN
    }

    /**
     * 單行文字的腳本判定：依該行實際字元種類計數決定。
     */
    fun scriptOfText(s: String): Script {
        val c = count(s)
        // Thresholds here are lower than in pickScript, and Korean wins a tie with kana. A line
        // with han 2 and latin 7 ends up LATIN, because 6 < 7.
        if (c.hangul >= 2 && c.hangul >= c.kana) return Script.KO
        if (c.kana >= 2) return Script.JA
        if (c.han >= 2 && c.han * 3 >= c.latin) return Script.ZH
        return Script.LATIN
    }

    /**
     * 內文行串接：連字號斷行還原；cjk 模式下僅在兩側皆為 ASCII 英數時插空白，
     * 其餘情況以單一空白串接。回傳值保留原始大小寫與出現順序。
     */
    fun joinLines(lines: List<String>, cjk: Boolean): String {
        val out = StringBuilder()
        for (raw in lines) {
            val seg = raw.trim()
            if (seg.isEmpty()) continue
            if (out.isEmpty()) {
                out.append(seg)
                continue
            }
            // The hyphen rule needs a letter before the hyphen and a lowercase start on the next
            // line, so "co-" plus "operate" becomes "cooperate", while "A-" plus "B" keeps the
            // hyphen.
            val last = out[out.length - 1]
            if (last == '-' && out.length >= 2 && out[out.length - 2].isLetter() &&
                seg[0].isLowerCase()
            ) {
                out.setLength(out.length - 1)
                out.append(seg)
            } else if (cjk && (!isAsciiLetterOrDigit(last) ||
                    !isAsciiLetterOrDigit(seg[0]))
            ) {
                out.append(seg)
            } else {
                out.append(' ').append(seg)
            }
        }
        return out.toString()
    }

    /**
     * 疑似全大寫原文的可讀性還原：≥4 個字母且 ≥80% 大寫 → 全部小寫後
     * 每一句首字大寫；其餘原文原樣回傳。
     */
    fun fixCaps(s: String): String {
        var letters = 0
        var upper = 0
        for (c in s) {
            if (c.isLetter()) {
                letters++
                if (c.isUpperCase()) upper++
            }
        }
        // Integer form of the 80% test: 5 letters with 4 uppercase pass, since 40 ≥ 40, while 3
        // uppercase fail.
        if (letters < 4 || upper * 10 < letters * 8) return s
        val b = StringBuilder(s.length)
        // up flags the next letter as a sentence start. It is set at the beginning and after . ! ?
        // or :, and it stays set across spaces and digits until a letter uses it.
        var up = true
        for (c in s.lowercase()) {
            if (up && c.isLetter()) {
                b.append(c.uppercaseChar())
                up = false
            } else {
                b.append(c)
                if (c == '.' || c == '!' || c == '?' || c == ':') up = true
            }
        }
        return b.toString()
    }

    /** 區塊編號標記：1..20 用 ①–⑳，其餘用 (n)。 */
    fun mark(n: Int): String =
        if (n in 1..20) (0x2460 + n - 1).toChar().toString() else "($n)"

    /**
     * Maps a two-letter language code to its Chinese display name. Null means automatic detection,
     * and an unknown code is returned unchanged.
     */
    fun langName(code: String?): String = when (code) {
        "zh" -> "中文"
        "en" -> "英文"
        "ja" -> "日文"
        "ko" -> "韓文"
        "es" -> "西班牙文"
        "fr" -> "法文"
        "de" -> "德文"
        "it" -> "義大利文"
        "pt" -> "葡萄牙文"
        "ru" -> "俄文"
        "vi" -> "越南文"
        "th" -> "泰文"
        "id" -> "印尼文"
        "tr" -> "土耳其文"
        "pl" -> "波蘭文"
        "nl" -> "荷蘭文"
        "ar" -> "阿拉伯文"
        "hi" -> "印地文"
        "cs" -> "捷克文"
        "da" -> "丹麥文"
        "fi" -> "芬蘭文"
        "hu" -> "匈牙利文"
        "no" -> "挪威文"
        "ro" -> "羅馬尼亞文"
        "sv" -> "瑞典文"
        "uk" -> "烏克蘭文"
        "ms" -> "馬來文"
        "tl" -> "菲律賓文"
        null -> "自動判斷"
        else -> code
    }

    private fun isAsciiLetterOrDigit(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9'

    /** 漢字（CJK 統一漢字／Ext A／相容漢字／SIP 平面）。 */
    fun isHan(c: Int): Boolean =
        c in 0x4E00..0x9FFF || c in 0x3400..0x4DBF || c in 0xF900..0xFAFF ||
            c in 0x20000..0x2FFFF

    /** 韓文（Hangul 音節／Jamo／Compat Jamo）。 */
    fun isHangul(c: Int): Boolean =
        c in 0xAC00..0xD7A3 || c in 0x1100..0x11FF || c in 0x3130..0x318F

    /** 假名（平假名／片假名、片假名擴充、半形片假名）。 */
    fun isKana(c: Int): Boolean =
        c in 0x3040..0x30FF || c in 0x31F0..0x31FF || c in 0xFF66..0xFF9F
}
