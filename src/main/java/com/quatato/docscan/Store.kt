/*
 * Keeps each scanned document as a folder under the app's private files directory, holding a
 * title.txt and JPEG pages named pNNNN.jpg whose name order is the page order. Scanner JPEGs,
 * decoded images and rendered PDF pages all become new pages through nextPage, which numbers them
 * after the highest existing page. Scanner JPEGs are then re-encoded by normalize when their EXIF
 * orientation is set or their frame is not 1 or 3 components. writePdf embeds each page's bytes
 * unchanged, using jpegInfo's size and component count from the frame header, while saveToGallery
 * copies the pages into MediaStore.
 */
package com.quatato.docscan

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

// 儲存：app 專屬目錄 filesDir/docs/<文件id>/ ；頁面 = 依檔名排序的圖檔。
object Store {
    /**
     * addPdf keeps only the first 300 pages and returns the number it actually imported.
     */
    private const val MAX_PDF_PAGES = 300        // 單份 PDF 匯入頁數上限
    /**
     * For example, an 8000x6000 input is decoded at 5000x3750.
     */
    private const val MAX_IMAGE_SIDE = 5000      // 圖片輸入單邊上限（超出就在解碼時縮）
    /**
     * For an A4 page of 595x842 pt, the scale is 3508/842, about 4.17, which gives a 2479x3508
     * bitmap.
     */
    private const val PDF_RENDER_SIDE = 3508     // PDF 頁面渲染的長邊像素
    private const val JPEG_QUALITY = 95

    fun docsDir(context: Context): File = File(context.filesDir, "docs").apply { mkdirs() }

    /**
     * Folders with no pages, such as a fresh newDoc result, are hidden. The ids are timestamps, so
     * sorting names in descending order puts the newest first.
     */
    fun allDocs(context: Context): List<File> =
        (docsDir(context).listFiles { f -> f.isDirectory } ?: emptyArray())
            .filter { pages(it).isNotEmpty() }
            .sortedByDescending { it.name }

    // 建一份空文件。title 有給就用；沒給（null）就用當下日期時間當預設。
    fun newDoc(context: Context, title: String? = null): File {
        val id = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return File(docsDir(context), id).apply {
            mkdirs()
            setTitle(this, title ?: SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date()))
        }
    }

    // 頁面清單：.jpg 檔依檔名排序。
    fun pages(doc: File): List<File> =
        (doc.listFiles { f -> f.name.startsWith("p") && f.name.endsWith(".jpg") } ?: emptyArray())
            .sortedBy { it.name }

    /**
     * Falls back to the folder name when title.txt is missing, unreadable or blank after trimming.
     */
    fun title(doc: File): String = runCatching { File(doc, "title.txt").readText().trim() }
        .getOrNull().orEmpty().ifEmpty { doc.name }
    fun setTitle(doc: File, t: String) { File(doc, "title.txt").writeText(t.trim()) }

    private fun nextPage(doc: File): File {
        // Parses the four digits after "p" in the highest page name, so p0007.jpg leads to
        // p0008.jpg. Gaps left by deleted pages are not reused. An empty document or unparsable
        // digits start again at p0001.
        val last = pages(doc).lastOrNull()?.name?.substring(1, 5)?.toIntOrNull() ?: 0
        return File(doc, "p%04d.jpg".format(Locale.US, last + 1))
    }

    private fun saveJpeg(bmp: Bitmap, f: File) {
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
    }

    // ---- 加頁：掃描回來的 JPEG ----
    fun addScannedJpeg(context: Context, doc: File, uri: Uri) {
        val out = nextPage(doc)
        // The bytes are stored exactly as received, and only normalize decides whether to
        // re-encode them.
        context.contentResolver.openInputStream(uri)!!.use { inp -> out.outputStream().use { inp.copyTo(it) } }
        normalize(out) // 校正 EXIF 方向，必要時重編碼為 JPEG
    }

    // ---- 加頁：使用者匯入的圖片 ----
    // 以 ImageDecoder 解碼後轉成 JPEG 存為新頁。
    fun addImage(context: Context, doc: File, uri: Uri) {
        nextPage(doc).outputStream().use { imageToJpeg(context, uri, it) }
    }

    // 把單一圖片串流成 JPEG 到 out。allocator 設成軟體記憶體；長邊超過 MAX_IMAGE_SIDE 會在解碼時縮小。
    fun imageToJpeg(context: Context, uri: Uri, out: java.io.OutputStream) {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        // The header callback runs before pixel memory is allocated, so setTargetSize lowers peak
        // memory. The software allocator gives a bitmap that flatten can draw on a software
        // Canvas.
        val decoded = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val w = info.size.width; val h = info.size.height
            val m = maxOf(w, h)
            if (m > MAX_IMAGE_SIDE) {
                val s = MAX_IMAGE_SIDE.toFloat() / m
                // maxOf(1, …) keeps very thin images valid. For 20000x1, the scale is 0.25 and the
                // height would round to 0.
                decoder.setTargetSize(maxOf(1, (w * s).roundToInt()), maxOf(1, (h * s).roundToInt()))
            }
        }
        // JPEG has no alpha channel, so transparent or non-ARGB_8888 bitmaps are first drawn onto
        // white. flatten recycles the decoded bitmap.
        val opaque = if (decoded.hasAlpha() || decoded.config != Bitmap.Config.ARGB_8888) flatten(decoded) else decoded
        opaque.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        opaque.recycle()
    }

    // ---- 加頁：匯入 PDF（每頁轉 JPEG；有頁數上限）----
    // onPage(done,total) 會在「每渲染完一頁」時呼叫，讓 UI 顯示進度；回傳實際匯入頁數。
    fun addPdf(context: Context, doc: File, uri: Uri, onPage: (done: Int, total: Int) -> Unit): Int {
        // PdfRenderer needs a seekable file descriptor, so the stream is first copied to a cache
        // file, which the finally block deletes.
        val tmp = File(context.cacheDir, "open.pdf")
        context.contentResolver.openInputStream(uri)!!.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
        return try {
            ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
                PdfRenderer(pfd).use { renderer ->
                    val pageCount = minOf(renderer.pageCount, MAX_PDF_PAGES)
                    for (i in 0 until pageCount) {
                        renderer.openPage(i).use { page ->
                            val scale = PDF_RENDER_SIDE.toFloat() / maxOf(page.width, page.height)
                            val bmp = Bitmap.createBitmap(
                                maxOf(1, (page.width * scale).roundToInt()),
                                maxOf(1, (page.height * scale).roundToInt()),
                                Bitmap.Config.ARGB_8888
                            )
                            // A new ARGB_8888 bitmap starts transparent, and transparent areas
                            // would not survive JPEG encoding.
                            bmp.eraseColor(android.graphics.Color.WHITE) // 先補白底
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                            // nextPage lists the folder again for each page, so numbering
                            // continues after the previous page.
                            saveJpeg(bmp, nextPage(doc))
                            bmp.recycle()
                        }
                        // This is called on the caller's thread after each page is saved. For
                        // example, a 500-page PDF reports 1/300 through 300/300.
                        onPage(i + 1, pageCount)
                    }
                    pageCount
                }
            }
        } finally { tmp.delete() }
    }

    // 攤平到白底的 ARGB_8888 圖。
    private fun flatten(src: Bitmap): Bitmap {
        val dst = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(dst).apply { drawColor(android.graphics.Color.WHITE); drawBitmap(src, 0f, 0f, null) }
        src.recycle()
        return dst
    }

    // EXIF 方向訂正：方向不正常或成分數不是 1/3 時，解碼後（依需要旋轉）重編碼為 JPEG。
    private fun normalize(f: File) {
        // An unreadable EXIF block counts as normal orientation.
        val orient = runCatching { ExifInterface(f.path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val info = jpegInfo(f)
        // If jpegInfo returns null, because the file is not parseable as a JPEG frame, the file is
        // always re-encoded.
        val gray = info != null && (info.comps == 1 || info.comps == 3)
        if ((orient == ExifInterface.ORIENTATION_NORMAL || orient == ExifInterface.ORIENTATION_UNDEFINED) && gray) return // 方向正常且成分數為 1 或 3，免處理
        // Mirrored and transposed orientations map to 0, so those files are only re-encoded, not
        // rotated.
        val deg = when (orient) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        // When decoding fails, the copied file stays as received.
        val bmp = BitmapFactory.decodeFile(f.path) ?: return
        val out = if (deg == 0) bmp else rotated(bmp, deg)
        saveJpeg(out, f) // 重編碼為 JPEG
        out.recycle()
    }

    private fun rotated(bmp: Bitmap, deg: Int): Bitmap {
        val m = Matrix().apply { postRotate(deg.toFloat()) }
        val r = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        // createBitmap can return the same instance for an identity transform, and that instance
        // must not be recycled.
        if (r !== bmp) bmp.recycle()
        return r
    }

    // 原位順時針旋轉 90°，依副檔名重編碼。
    fun rotatePage(f: File) {
        // Files that cannot be decoded are left untouched.
        val bmp = BitmapFactory.decodeFile(f.path) ?: return
        val out = rotated(bmp, 90)
        when (f.extension.lowercase()) {
            "png" -> f.outputStream().use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
            "webp" -> f.outputStream().use { out.compress(Bitmap.CompressFormat.WEBP_LOSSY, JPEG_QUALITY, it) }
            else -> saveJpeg(out, f)
        }
        out.recycle()
    }

    // ---- 匯出到相簿（MediaStore）。每頁一張 JPEG，存到 Pictures/DocScan ----
    // 回傳新檔 URI 清單。失敗時清掉這次建的空殼。
    fun saveToGallery(context: Context, files: List<File>, baseName: String): List<Uri> {
        val resolver = context.contentResolver
        // VOLUME_EXTERNAL_PRIMARY, RELATIVE_PATH and IS_PENDING require API 29 or later.
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uris = mutableListOf<Uri>()
        files.forEachIndexed { i, src ->
            val cv = ContentValues().apply {
                // With baseName "Receipt", this gives Receipt_01.jpg, Receipt_02.jpg and so on.
                put(MediaStore.Images.Media.DISPLAY_NAME, "%s_%02d.jpg".format(Locale.US, baseName, i + 1))
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/DocScan")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A failed insert skips that page silently. Names still follow the source index, so
            // they can have gaps.
            val uri = resolver.insert(collection, cv) ?: return@forEachIndexed
            try {
                resolver.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
                uris += uri
            } catch (e: Exception) { resolver.delete(uri, null, null); throw e }
        }
        return uris
    }

    // 由頁面檔推匯出檔名：有 title.txt 用文件的安全名稱，沒有就用該頁去掉副檔名的檔名。
    fun baseNameFor(page: File): String {
        val parent = page.parentFile
        return if (parent != null && File(parent, "title.txt").exists()) safeName(parent) else page.nameWithoutExtension
    }

    /**
     * Replaces characters that are reserved in file names, plus control characters, with "_", then
     * trims spaces and dots at both ends. For example, "a/b." becomes "a_b".
     */
    fun safeName(doc: File): String =
        title(doc).replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").trim(' ', '.').ifEmpty { doc.name }

    // ---- JPEG 資訊：寬/高 + SOF 的成分數（1=灰階; 3=YCbCr/RGB）----
    class JpegInfo(val w: Int, val h: Int, val comps: Int)
    /**
     * Walks the marker segments from SOI until the first frame header. Truncated input or EOF
     * throws, and runCatching turns that into null.
     */
    fun jpegInfo(f: File): JpegInfo? = runCatching {
        DataInputStream(BufferedInputStream(f.inputStream())).use { d ->
            if (d.readUnsignedShort() != 0xFFD8) return null
            while (true) {
                if (d.readUnsignedByte() != 0xFF) return null
                var m = d.readUnsignedByte()
                // Consecutive 0xFF fill bytes before a marker code are skipped.
                while (m == 0xFF) m = d.readUnsignedByte()
                // These standalone markers have no length field.
                if (m == 0x01 || m in 0xD0..0xD9) continue
                val len = d.readUnsignedShort()
                // SOF0–SOF15, excluding DHT (C4), JPG (C8) and DAC (CC), which share that range.
                if (m in 0xC0..0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                    d.readUnsignedByte() // precision
                    // The frame header stores height before width.
                    val h = d.readUnsignedShort(); val w = d.readUnsignedShort()
                    return JpegInfo(w, h, d.readUnsignedByte())
                }
                // The segment length counts its own two bytes.
                var toSkip = len - 2
                while (toSkip > 0) {
                    val n = d.skipBytes(toSkip); if (n <= 0) return null; toSkip -= n
                }
            }
            null
        }
    }.getOrNull()

    // ---- 寫 PDF：每頁 JPEG 原樣嵌入(DCTDecode) ----
    fun writePdf(pages: List<File>, out: java.io.OutputStream) {
        val c = Counter(out.buffered(65536))
        val offs = ArrayList<Long>()
        // An object's number is its position in offs, so objects are numbered 1, 2, 3… in the
        // order they are written.
        fun obj(body: String) { offs += c.count; c.text("${offs.size} 0 obj\n$body\nendobj\n") }
        // Writes a comment line of high bytes after the header to mark the file as binary.
        c.text("%PDF-1.4\n"); c.bytes(byteArrayOf(0x25, 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), 0x0A))

        val n = pages.size
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // Object 1 is the catalog and object 2 is the page tree. Page i uses object 3+3i for the
        // page, 4+3i for its content and 5+3i for its image, so two pages give Kids [3 0 R 6 0 R].
        obj("<< /Type /Pages /Count $n /Kids [${(0 until n).joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
        pages.forEachIndexed { i, f ->
            val info = jpegInfo(f) ?: throw IllegalStateException("第 " + (i + 1) + " 頁不是有效的 JPEG")
            // The long side becomes 842 pt. For example, 2480x3508 gives d≈0.24 and a page of
            // 595.21x842.00.
            val d = 842.0 / maxOf(info.w, info.h)
            val pw = "%.2f".format(Locale.US, info.w * d)
            val ph = "%.2f".format(Locale.US, info.h * d)
            val contentObj = 3 + i * 3 + 1
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $pw $ph] " +
                "/Resources << /XObject << /Im0 ${contentObj + 1} 0 R >> >> /Contents $contentObj 0 R >>")
            // The cm operator scales the image's unit square to fill the whole MediaBox.
            val content = "q " + pw + " 0 0 " + ph + " 0 0 cm /Im0 Do Q"
            obj("<< /Length ${content.length} >>\nstream\n$content\nendstream")
            // JPEG 原始位元組原樣嵌入。comps=1 → DeviceGray；其餘 → DeviceRGB
            val cs = if (info.comps == 1) "/DeviceGray" else "/DeviceRGB"
            offs += c.count
            // The image object is written by hand rather than through obj() because its body is
            // streamed from the file. /Length is the file size.
            c.text("${offs.size} 0 obj\n<< /Type /XObject /Subtype /Image /Width ${info.w} /Height ${info.h} " +
                "/ColorSpace $cs /BitsPerComponent 8 " +
                "/Filter /DCTDecode /Length ${f.length()} >>\nstream\n")
            // Bytes are written to c.out directly, so count has to be advanced here to keep later
            // offsets right.
            java.io.FileInputStream(f).use { inp -> val buf = ByteArray(65536); var k = 0; while (inp.read(buf).also { k = it } >= 0) { c.out.write(buf, 0, k); c.count += k } }
            c.text("\nendstream\nendobj\n")
        }
        val xref = c.count
        // Entry 0 heads the free list, and each entry is exactly 20 bytes.
        c.text("xref\n0 " + (offs.size + 1) + "\n0000000000 65535 f \n")
        offs.forEach { c.text("%010d 00000 n \n".format(Locale.US, it)) }
        c.text("trailer\n<< /Size ${offs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        // The stream is flushed but not closed, so the caller owns out.
        c.out.flush()
    }

    private class Counter(val out: java.io.OutputStream) {
        var count = 0L
        fun bytes(b: ByteArray) { out.write(b); count += b.size }
        /**
         * ISO-8859-1 encodes one byte per character, so count matches the byte offsets used in the
         * xref.
         */
        fun text(s: String) = bytes(s.toByteArray(Charsets.ISO_8859_1))
    }
}
