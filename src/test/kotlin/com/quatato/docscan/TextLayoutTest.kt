/*
 * Tests TextLayout.arrange, which turns lists of glyph boxes, one list per block, into lines
 * tagged with a block number. It covers horizontal and vertical text read in either direction. The
 * row and col helpers build fixed-size glyphs so gaps can be read straight off the coordinates.
 * out prints each group as block:text.
 */
package com.quatato.docscan

import com.quatato.docscan.TextLayout.Glyph
import org.junit.Assert.assertEquals
import org.junit.Test

class TextLayoutTest {
    // 一列橫排字：每字寬 10、高 20，x 為左緣
    private fun row(y: Float, vararg c: Pair<String, Float>) = c.map { (s, x) -> Glyph(s, x, y, x + 10, y + 20) }
    // 一行直排字：每字寬 20、高 10，y 為上緣
    private fun col(x: Float, vararg c: Pair<String, Float>) = c.map { (s, y) -> Glyph(s, x, y, x + 20, y + 10) }
    private fun out(gs: List<TextLayout.Group>) = gs.map { "${it.block}:${it.text}" }

    @Test fun horizontalLinesSpacesSplitsAndBlocks() {
        val b1 = row(40f, "c" to 0f, "d" to 10f) +
            row(0f, "a" to 0f, "b" to 20f, "x" to 35f, "y" to 110f) +   // a-b 隔 10 > 0.45×20 加空白，b-x 隔 5 不加，x-y 隔 65 > 3×20 分段
            row(4f, "中" to 140f, "文" to 160f)                          // 中心差 4 ≤ 12 → 同一列
        val b2 = row(100f, "中" to 0f, "1" to 30f, "2" to 50f)          // 非 Latin 不加空白；1-2 隔 10 > 9 加空白
        // Empty blocks produce no groups. b2 sits at input index 3 but is reported as block 1.
        // Lines run top to bottom, so the line at y 0 (joined by 中文 at y 4) comes before cd at y
        // 40.
        assertEquals(listOf("0:a bx", "0:y中文", "0:cd", "1:中1 2"),
            out(TextLayout.arrange(listOf(emptyList(), b1, emptyList(), b2), vertical = false, rtl = false)))
    }

    @Test fun horizontalRightToLeft() {
        val b = row(0f, "c" to 0f, "b" to 25f, "a" to 35f) + row(30f, "e" to 10f, "d" to 100f)
        // With rtl, a line is read from the right: a at 35 and b at 25 touch, so they join as
        // "ab". The 15-unit gap from c to b is larger than 9, so a space is added. d at 100 and e
        // at 10 are 80 apart, which is more than 60, so they split into separate groups.
        assertEquals(listOf("0:ab c", "0:d", "0:e"), out(TextLayout.arrange(listOf(b), false, true)))
    }

    @Test fun verticalColumnsAndBlocks() {
        val cols = listOf(col(150f, "二" to 10f, "一" to 0f), col(95f, "三" to 0f, "a" to 10f, "b" to 20f),
            col(0f, "四" to 0f, "五" to 80f))
        // 由右而左；150 與 95 間空 35 ≤ 2×20 同區塊，95 與 0 間空 75 → 新區塊；四、五相距 70 > 3×20 分段（直排的中位數取字寬）
        assertEquals(listOf("0:一二", "0:三ab", "1:四", "1:五"), out(TextLayout.arrange(cols, true, true)))
        // Read left to right, the columns go in increasing x, so the blocks and their numbers come
        // out reversed.
        assertEquals(listOf("0:四", "0:五", "1:三ab", "1:一二"), out(TextLayout.arrange(cols, true, false)))
    }
}
