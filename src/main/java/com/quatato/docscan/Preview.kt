/*
 * Builds file-list previews: the first page of a PDF as a thumbnail with its page count, or the
 * first non-blank lines of a text file. Results are cached, failures included. Cache keys combine
 * path, modification time, length and the requested size, so a changed file or a new size misses.
 * The PDF cache is a byte-sized LruCache; the text cache is an access-ordered LinkedHashMap
 * guarded by synchronized.
 */
package com.quatato.docscan

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.LruCache
import java.io.File
import java.io.FileInputStream

// 檔案清單用的 PDF 第一頁縮圖和文字檔開頭幾行,讀過就快取。
object Preview {

    // PDF 第一頁縮圖和頁數;讀不到時 pages 為 -1。
    class Pdf(val thumb: Bitmap?, val pages: Int)

    // 以位元組計算大小,上限為最大堆積的十六分之一。
    private val pdfCache = object : LruCache<String, Pdf>(
        (Runtime.getRuntime().maxMemory() / 16).toInt()
    ) {
        /**
         * Adds a flat 64 to the bitmap bytes, so failed entries without a bitmap still count and
         * cannot pile up without limit.
         */
        override fun sizeOf(key: String, v: Pdf) =
            (v.thumb?.byteCount ?: 0) + 64
    }

    // 文字預覽很小,只限筆數(最多 400 筆),依存取順序淘汰。
    private val txtCache = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 400
    }

    // key 含修改時間和大小,檔案改了就重讀。
    private fun key(f: File, extra: Int = 0) = "${f.path}:${f.lastModified()}:${f.length()}:$extra"

    // 只查快取,不碰磁碟。
    fun pdfCached(f: File, maxSide: Int): Pdf? = pdfCache.get(key(f, maxSide))

    // 失敗也快取結果,壞檔不會每次都重開一輪。
    fun pdf(f: File, maxSide: Int): Pdf {
        val k = key(f, maxSide)
        pdfCache.get(k)?.let { return it }
        val r = runCatching {
            ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { rd ->
                    val n = rd.pageCount
                    if (n <= 0) Pdf(null, 0) else rd.openPage(0).use { pg ->
                        val scale = maxSide.toFloat() / maxOf(pg.width, pg.height)
                        // Fits the longer side to maxSide: a 612×792 page with maxSide 200 gives
                        // scale ≈0.2525 and a 154×200 bitmap, with each side at least 1.
                        val bmp = Bitmap.createBitmap(
                            (pg.width * scale).toInt().coerceAtLeast(1),
                            (pg.height * scale).toInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888)
                        bmp.eraseColor(Color.WHITE)   // 填白底
                        pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        Pdf(bmp, n)
                    }
                }
            }
        }.getOrElse { Pdf(null, -1) }
        pdfCache.put(k, r)
        return r
    }

    // 只讀開頭 4096 位元組,不整檔讀入。
    fun txt(f: File, maxChars: Int = 120): String {
        val k = key(f, maxChars)
        synchronized(txtCache) { txtCache[k] }?.let { return it }
        val r = runCatching {
            val buf = ByteArray(4096)
            // An empty file makes read return -1, which is clamped to 0 and gives an empty
            // preview.
            val n = FileInputStream(f).use { s -> s.read(buf).coerceAtLeast(0) }
            // 讀滿時避免從多位元組字元中間切斷(會解成 U+FFFD):退到最後一個非續位元組
            // (0b10xxxxxx 以外)的位置,它不是 ASCII 就從那裡截掉。
            val end = if (n < buf.size) n else {
                var i = n - 1
                // Example: the buffer ends E4 B8, the first two bytes of a three-byte character. i
                // steps back over B8 to E4, which is not ASCII, so end is E4's index and the
                // partial character is dropped. If the last byte is ASCII, end stays n.
                while (i > 0 && (buf[i].toInt() and 0xC0) == 0x80) i--
                if (buf[i].toInt() and 0x80 == 0) n else i
            }
            // 取前四行非空白行,行內空白壓成一個空格,以全形空格相連。
            TextCodec.decode(buf.copyOf(end)).text.lineSequence()
                    .map { it.trim().replace(Regex("\\s+"), " ") }
                    .filter { it.isNotEmpty() }
                    .take(4).joinToString("　").take(maxChars)
        }.getOrElse { "" }
        synchronized(txtCache) { txtCache[k] = r }
        return r
    }
}
