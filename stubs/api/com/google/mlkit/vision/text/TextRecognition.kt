// Stand-in (stubs/) for ML Kit text recognition (com.google.mlkit.vision.text: TextRecognition,
// TextRecognizer, TextRecognizerOptionsInterface). It does the work with Debian's tesseract: the TSV of
// `tesseract <image> stdout -l <langs> --psm 3 tsv` gives blocks (level 2), lines (4) and words (5)
// with boxes, which become Text.TextBlock / Line / Element. Symbols stay empty.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

interface TextRecognizerOptionsInterface

object TextRecognition {
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer(when (options) {
        is ChineseTextRecognizerOptions -> "chi_tra+chi_sim+eng"
        is JapaneseTextRecognizerOptions -> "jpn"   // jpn 讀得出漢字；jpn+eng 會把漢字讀成拉丁字母
        is KoreanTextRecognizerOptions -> "kor+eng"
        else -> "eng"
    })
}

private val pool = Executors.newCachedThreadPool { Thread(it, "mlkit-text").apply { isDaemon = true } }

class TextRecognizer internal constructor(private val langs: String) {
    @Volatile private var closed = false

    /** Runs tesseract off the calling thread; the Task completes with the Text or the failure. */
    fun process(image: InputImage): Task<Text> {
        val tcs = TaskCompletionSource<Text>()
        pool.execute {
            try {
                check(!closed) { "TextRecognizer is closed" }
                tcs.setResult(run(image))
            } catch (e: Exception) { tcs.setException(e) }
        }
        return tcs.task
    }

    fun close() { closed = true }

    private fun run(image: InputImage): Text {
        val png = image.bitmap?.let { b ->
            File.createTempFile("ocr", ".png").also { f -> f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
        try {
            val path = (png ?: image.file!!).path
            // 韓文的版面分析有時說整頁沒字，就當成一整塊再讀一次（其他語言不重讀：沒字的圖會讀出雜字）
            val text = tesseract(path, "3")
            return if (text.textBlocks.isEmpty() && langs.startsWith("kor")) tesseract(path, "6") else text
        } finally { png?.delete() }
    }

    private fun tesseract(path: String, psm: String): Text {
        // Needs a tesseract binary with the chosen language data on the PATH; if it cannot start
        // or exits non-zero, the task fails with an IOException, where ML Kit runs its own bundled
        // model in-process.
        val p = ProcessBuilder("tesseract", path, "stdout", "-l", langs, "--psm", psm, "tsv").start()
        val rows = p.inputStream.bufferedReader().readLines()
        val err = p.errorStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw IOException("tesseract failed: $err")
        return parse(rows)
    }

    /**
     * Only text and boxes come through, with no confidence, recognised language or corner points
     * as ML Kit's Text has; lines that got no words and blocks left with no lines are dropped.
     */
    private fun parse(rows: List<String>): Text {
        // block box → (line box → words)
        val blocks = mutableListOf<Pair<Rect, MutableList<Pair<Rect, MutableList<Text.Element>>>>>()
        for (row in rows.drop(1)) {
            val c = row.split('\t')
            if (c.size < 11) continue
            val (l, t, w, h) = c.subList(6, 10).map { it.toInt() }
            val box = Rect(l, t, l + w, t + h)
            when (c[0]) {
                "2" -> blocks += box to mutableListOf()
                "4" -> blocks.lastOrNull()?.second?.add(box to mutableListOf())
                "5" -> c.getOrElse(11) { "" }.trim().takeIf { it.isNotEmpty() }
                    ?.let { blocks.lastOrNull()?.second?.lastOrNull()?.second?.add(Text.Element(it, box, emptyList())) }
            }
        }
        val tb = blocks.map { (bb, ls) ->
            val lines = ls.filter { it.second.isNotEmpty() }.map { (lb, els) -> Text.Line(join(els, lb.height()), lb, els) }
            Text.TextBlock(lines.joinToString("\n") { it.text }, bb, lines)
        }.filter { it.lines.isNotEmpty() }
        return Text(tb.joinToString("\n") { it.text }, tb)
    }

    // 詞間加空格；兩邊都是中日文字或標點時直接接上，韓文字之間看間距（tesseract 常把一個詞拆開）
    private fun join(els: List<Text.Element>, h: Int) = els.zipWithNext().fold(els[0].text) { s, (a, b) ->
        val x = s.last()
        val y = b.text[0]
        if (glue(x, y) || x in '\uac00'..'\ud7a3' && y in '\uac00'..'\ud7a3' && b.boundingBox!!.left - a.boundingBox!!.right < h * 0.4) s + b.text
        else "$s ${b.text}"
    }

    private fun cjk(c: Char) = c in '\u3000'..'\u30ff' || c in '\u3400'..'\u9fff' || c in '\uf900'..'\ufaff' || c in '\uff00'..'\uffef'
    private fun word(c: Char) = c.isLetterOrDigit() && !cjk(c)
    private fun glue(a: Char, b: Char) = (cjk(a) || cjk(b)) && !word(a) && !word(b)
}
