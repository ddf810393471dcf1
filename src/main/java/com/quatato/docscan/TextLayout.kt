/*
 * Turns recognized glyph boxes into text groups in reading order. arrange chooses whether to lay
 * out the whole input at once or block by block. arrangeOne clusters glyphs into lines by their
 * center on the cross axis, then splits each line wherever there is a wide gap. flush and join
 * build each Group's box and text. Every threshold scales with the median glyph thickness of the
 * current input, so the same rules hold at any font size. Block numbers pass through arrangeOne's
 * return value, so numbering continues across calls.
 */
package com.quatato.docscan

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 物理版面還原：
 *  - 以「字元框」為單位，沿行的橫軸（直排=X、橫排=Y）聚類成行。
 *  - 行內依間距切段；橫排時相鄰 Latin 字元依間距塞空白，其餘字元排滿。
 *  - 直排時行間距過大即視為新區塊；rtl 時直排行由右而左、橫排行內由右而左。
 * 回傳依閱讀順序排好的 Group 清單，每個 Group 帶有所屬區塊編號。
 */
object TextLayout {
    class Glyph(val text: String, val l: Float, val t: Float, val r: Float, val b: Float)
    class Group(
        val text: String,
        val l: Float,
        val t: Float,
        val r: Float,
        val b: Float,
        val block: Int
    )

    /**
     * A line being built: lo and hi widen to cover every added glyph on the cross axis, and their
     * midpoint is what later glyphs are matched against.
     */
    private class Run(var lo: Float, var hi: Float) {
        val items = ArrayList<Glyph>()
    }

    /**
     * blocks：原始 block。vertical：整體為直排資料（所有 block 併成一段處理）。
     * rtl：由右而左。橫排時每個非空 block 各自處理，區塊編號依序遞增。
     */
    fun arrange(blocks: List<List<Glyph>>, vertical: Boolean, rtl: Boolean): List<Group> {
        val groups = ArrayList<Group>()
        if (vertical) {
            arrangeOne(blocks.flatten(), true, rtl, 0, groups)
        } else {
            var nb = 0
            for (bl in blocks) {
                if (bl.isEmpty()) continue
                // arrangeOne returns the last block number it used, so adding one gives the next
                // block a fresh number; empty blocks are skipped and use up no number.
                nb = arrangeOne(bl, false, rtl, nb, groups) + 1
            }
        }
        return groups
    }

    // 一段連續流的行主軸座標：直排=X、橫排=Y
    private fun spanStart(v: Boolean, g: Glyph) = if (v) g.l else g.t
    private fun spanEnd(v: Boolean, g: Glyph) = if (v) g.r else g.b

    // 列內排序用的「行次序軸」：直排=由上而下(T)、橫排=由左而右(L)
    private fun lineStart(v: Boolean, g: Glyph) = if (v) g.t else g.l

    private fun lineEnd(v: Boolean, g: Glyph) = if (v) g.b else g.r
    private fun spanCenter(v: Boolean, g: Glyph): Float = (spanStart(v, g) + spanEnd(v, g)) / 2f

    private fun arrangeOne(
        gs: List<Glyph>,
        vertical: Boolean,
        rtl: Boolean,
        firstBlock: Int,
        out: MutableList<Group>
    ): Int {
        if (gs.isEmpty()) return firstBlock
        // Each glyph's thickness across the line, floored at 1 so that zero-size boxes cannot
        // drive the median, and every threshold built on it, to zero.
        val sizes = gs.map { max(spanEnd(vertical, it) - spanStart(vertical, it), 1f) }
        val med = medianOf(sizes)
        val runs = ArrayList<Run>()
        // Sorting by center lets one pass do the clustering: a glyph joins the latest run if its
        // center is within 0.6 medians of that run's midpoint. With med 20 and a run spanning
        // 100..120 (midpoint 110), a center of 121 joins it, while 123 starts a new run.
        for (g in gs.sortedBy { spanCenter(vertical, it) }) {
            val last = runs.lastOrNull()
            if (last != null && abs(spanCenter(vertical, g) - (last.lo + last.hi) / 2f) <= med * 0.6f) {
                last.items.add(g)
                last.lo = min(last.lo, spanStart(vertical, g))
                last.hi = max(last.hi, spanEnd(vertical, g))
            } else {
                runs.add(Run(spanStart(vertical, g), spanEnd(vertical, g)).also { it.items.add(g) })
            }
        }
        // Runs come out in ascending X, so right-to-left vertical text walks them backwards to
        // start from the rightmost column.
        val orderedRuns = if (vertical && rtl) runs.asReversed() else runs
        var order = firstBlock
        var prevExtreme = Float.NaN
        for ((idx, run) in orderedRuns.withIndex()) {
            if (vertical && idx > 0) {
                // 與前一行之間的空隙；rtl 時前一行在右側
                val curExtreme = if (rtl) run.hi else run.lo
                // With med 20 in rtl mode, a previous column with lo 200 and a current column with
                // hi 150 give a gap of 50, which exceeds 40 and bumps the block number.
                val gap = if (rtl) prevExtreme - curExtreme else curExtreme - prevExtreme
                if (gap > med * 2f) order++
            }
            prevExtreme = if (rtl) run.lo else run.hi
            val sorted = run.items.sortedBy { lineStart(vertical, it) }
            // For horizontal rtl, the left-to-right order is reversed so that each segment starts
            // at the right-hand glyph.
            val sortedRender = if (!vertical && rtl) sorted.asReversed() else sorted
            val buf = ArrayList<Glyph>()
            for (g in sortedRender) {
                val last = buf.lastOrNull()
                // The gap is measured from the previously buffered glyph in reading direction. A
                // gap over 3 medians closes the current group and opens another with the same
                // block number.
                val gap = if (last == null) 0f else if (!vertical && rtl) lineStart(vertical, last) - lineEnd(vertical, g) else lineStart(vertical, g) - lineEnd(vertical, last)
                if (last != null && gap > 3f * med) {
                    flush(buf, out, vertical, rtl, med, order)
                    buf.clear()
                }
                buf.add(g)
            }
            // Emits the final segment, so every run yields at least one group.
            flush(buf, out, vertical, rtl, med, order)
        }
        return order
    }

    /**
     * The group box is the union of its glyph boxes, so it stays in page coordinates whatever the
     * reading direction.
     */
    private fun flush(buf: List<Glyph>, out: MutableList<Group>, vertical: Boolean, rtl: Boolean, med: Float, order: Int) {
        if (buf.isEmpty()) return
        out.add(
            Group(
                join(buf, vertical, rtl, med),
                buf.minOf { it.l },
                buf.minOf { it.t },
                buf.maxOf { it.r },
                buf.maxOf { it.b },
                order
            )
        )
    }

    private fun join(seg: List<Glyph>, vertical: Boolean, rtl: Boolean, med: Float): String {
        val sb = StringBuilder()
        var prev: Glyph? = null
        for (g in seg) {
            val p = prev
            // Spaces are only ever added in horizontal text, and only between two glyphs that both
            // pass isLatin; all other neighbours are joined tight.
            if (p != null && !vertical && isLatin(p.text) && isLatin(g.text)) {
                // gap between neighbours in reading order: rtl reads leftward
                val gap = if (rtl) (p.l - g.r) else (g.l - p.r)
                // With med 20, a gap larger than 9 becomes a single space.
                if (gap > med * 0.45f) sb.append(' ')
            }
            sb.append(g.text)
            prev = g
        }
        return sb.toString()
    }

    private fun isLatin(s: String): Boolean {
        if (s.isEmpty()) return false
        // Any character at or above 0x2E80, where the CJK blocks begin, or any whitespace
        // disqualifies the string; an empty string does too.
        for (c in s) if (c.code >= 0x2E80 || c.isWhitespace()) return false
        return true
    }

    /**
     * For an even count this returns the upper median (index size/2). The empty case gives 1, but
     * arrangeOne never reaches it because it returns early on empty input.
     */
    private fun medianOf(v: List<Float>): Float {
        if (v.isEmpty()) return 1f
        val s = v.sorted()
        return s[s.size / 2]
    }
}
