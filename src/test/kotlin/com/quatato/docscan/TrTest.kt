/*
 * Tests Tr's text helpers: choosing a script (Korean, Japanese, Chinese or Latin) from character
 * counts or from a line of text, joining lines with hyphen and CJK handling, turning
 * mostly-uppercase text into sentence case, and numbering marks.
 */
package com.quatato.docscan

import com.quatato.docscan.Tr.Counts
import com.quatato.docscan.Tr.Script
import org.junit.Assert.assertEquals
import org.junit.Test

class TrTest {
    /**
     * Counts is positional. This helper puts hangul in the first slot, kana in the second, han in
     * the third and latin in the fourth, and spreads them over the three Counts arguments.
     */
    private fun pick(latin: Int = 0, kana: Int = 0, han: Int = 0, hangul: Int = 0) =
        Tr.pickScript(Counts(0, 0, 0, latin), Counts(0, kana, han, 0), Counts(hangul, 0, 0, 0))

    @Test fun pickScriptThresholds() {
        // These cases pin the boundaries. Korean needs at least 4 hangul, loses to 9 kana, and
        // loses to Latin once latin exceeds 3 × hangul (12 passes, 13 fails). Chinese needs at
        // least 6 han and loses once latin exceeds 3 × han (18 passes, 19 fails). 3 kana with many
        // han is Japanese.
        assertEquals(Script.KO, pick(kana = 8, hangul = 4, latin = 12))
        assertEquals(Script.JA, pick(kana = 9, hangul = 4))
        assertEquals(Script.LATIN, pick(hangul = 4, latin = 13))
        assertEquals(Script.LATIN, pick(hangul = 3))
        assertEquals(Script.JA, pick(kana = 3, han = 50))
        assertEquals(Script.ZH, pick(kana = 2, han = 6, latin = 18))
        assertEquals(Script.LATIN, pick(han = 6, latin = 19))
        assertEquals(Script.LATIN, pick(han = 5))
    }

    @Test fun scriptOfLine() {
        assertEquals(Script.KO, Tr.scriptOfText("한국かな"))
        assertEquals(Script.JA, Tr.scriptOfText("한かな"))
        // With 2 han, six Latin letters still give Chinese, and a seventh tips the line to Latin.
        assertEquals(Script.ZH, Tr.scriptOfText("漢字 abcdef"))
        assertEquals(Script.LATIN, Tr.scriptOfText("漢字 abcdefg"))
        assertEquals(Script.LATIN, Tr.scriptOfText("字 ab"))
    }

    @Test fun joinLinesRejoinsHyphensAndSpacesCjk() {
        // Lines are trimmed and blank ones skipped. A hyphen after lowercase letters rejoins the
        // next line (exam-/ple becomes example). After an uppercase word or a digit the hyphen
        // stays and a space is added.
        assertEquals("example Foo- Bar 1- abc", Tr.joinLines(listOf(" exam-", "", "ple ", "Foo-", "Bar", "1-", "abc"), false))
        assertEquals("中 文", Tr.joinLines(listOf("中", "文"), false))
        // With true, CJK characters and full-width punctuation join without a space, while Latin
        // words are still separated by one.
        assertEquals("中文abc def，1", Tr.joinLines(listOf("中", "文", "abc", "def", "，", "1"), true))
    }

    @Test fun fixCapsNeedsFourLettersAtEightyPercent() {
        // Each sentence start after . : or ? is capitalized, and all other letters are lowered.
        assertEquals("Hello world. Bye: Now? Ok", Tr.fixCaps("HELLO WORLD. BYE: NOW? OK"))
        // ABCDe has 4 of its 5 letters uppercase, which is 80%, so it is converted. ABCd and ABC
        // have only three uppercase letters and are left as they are.
        assertEquals("Abcde", Tr.fixCaps("ABCDe"))
        assertEquals("ABCd", Tr.fixCaps("ABCd"))
        assertEquals("ABC", Tr.fixCaps("ABC"))
    }

    @Test fun markCircledUpToTwenty() {
        // Numbers 1 to 20 get circled digits, and any other number is written in parentheses.
        assertEquals(listOf("①", "⑳", "(0)", "(21)"), listOf(1, 20, 0, 21).map(Tr::mark))
    }
}
