/*
 * Keeps collected files under the app's private "collection" folder, with one subfolder per Kind.
 * classify picks a Kind from the file extension first and the MIME type second. Every add or
 * import path goes through write, which takes an unused name from newFile, fills a hidden
 * temporary file and renames it into place. importFiles runs importUri on each file and counts the
 * outcomes in a Batch.
 */
package com.quatato.docscan

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * 收藏（collection）：每種格式獨立資料夾 —— images / pdf / txt。
 */
object Fav {

    // 圖片直接收藏；非安全格式（HEIC 等）收藏為圖片時轉 JPG
    val KEEP_IMAGE = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
    /**
     * These extensions still classify as IMAGE, but importUri re-encodes them through
     * Store.imageToJpeg instead of copying the bytes.
     */
    private val CONVERT_IMAGE = setOf("heic", "heif", "avif")
    /**
     * Used only when the imported name has no extension, to choose a real extension from the MIME
     * type.
     */
    private val MIME_EXT = mapOf(
        "image/jpeg" to "jpg",
        "image/png" to "png",
        "image/webp" to "webp",
        "image/gif" to "gif",
        "image/bmp" to "bmp",
    )

    /**
     * dir is the subfolder name, and ext is the default extension used by newFile and write.
     */
    enum class Kind(val dir: String, val label: String, val ext: String, val mime: String) {
        IMAGE("images", "圖片", "jpg", "image/*"),
        PDF("pdf", "PDF", "pdf", "application/pdf"),
        TXT("txt", "TXT", "txt", "text/plain"),
    }

    fun dir(c: Context, k: Kind): File =
        File(File(c.filesDir, "collection"), k.dir).apply { mkdirs() }

    /**
     * Names starting with "." are skipped, so write's ".tmp_" files never show up. Files are
     * sorted newest first, with ties ordered by name.
     */
    fun list(c: Context, k: Kind): List<File> = dir(c, k)
        .listFiles { f -> f.isFile && !f.name.startsWith(".") }
        ?.sortedWith(compareByDescending<File> { it.lastModified() }.thenBy { it.name })
        ?: emptyList()

    fun count(c: Context, k: Kind): Int =
        dir(c, k).listFiles { f -> f.isFile && !f.name.startsWith(".") }?.size ?: 0

    /**
     * Runs of forbidden or control characters collapse to one "_", then outer spaces and dots are
     * trimmed. For example, "a/b:c?.." becomes "a_b_c_". A result that ends up empty becomes the
     * fallback name.
     */
    fun clean(base: String): String = base
        .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]+"), "_")
        .trim().trim('.')
        .take(60).ifEmpty { "收藏" }

    /** 依 MIME 與副檔名判斷收藏類型；null 表示不收藏（如影片） */
    fun classify(mime: String?, fileName: String?): Kind? {
        // Yields "" when there is no dot, and only the last part otherwise: "x.tar.gz" gives "gz".
        val ext = (fileName ?: "").substringAfterLast('.', "").lowercase()
        val m = (mime ?: "").lowercase()
        return when {
            ext == "pdf" -> Kind.PDF
            ext == "txt" -> Kind.TXT
            // A recognised extension wins over whatever MIME type was given.
            ext in KEEP_IMAGE || ext in CONVERT_IMAGE -> Kind.IMAGE
            // 有明確但不支援的副檔名（影片、壓縮檔…）不收藏
            ext.isNotEmpty() && ext.length <= 5 &&
                m !in setOf("application/pdf", "text/plain") &&
                !(m.startsWith("image/") && m != "image/svg+xml") -> null
            // Reached only when the extension is empty, longer than 5, or the MIME type is PDF,
            // text or a non-SVG image. So "clip.mp4" with video/mp4 is rejected, while "scan.bin"
            // with image/png becomes IMAGE.
            m == "application/pdf" -> Kind.PDF
            m == "text/plain" -> Kind.TXT
            m.startsWith("image/") && m != "image/svg+xml" -> Kind.IMAGE
            else -> null
        }
    }

    /** 產生不重複的目標檔名 */
    fun newFile(c: Context, k: Kind, base: String, ext: String = k.ext): File {
        val d = dir(c, k)
        val name = clean(base)
        var target = File(d, "$name.$ext")
        var i = 2
        // Counting starts at 2: when "Note.txt" exists, the next tries are "Note (2).txt" and then
        // "Note (3).txt".
        while (target.exists()) { target = File(d, "$name ($i).$ext"); i++ }
        return target
    }

    /** 原子寫入收藏：先寫暫存檔，成功才 rename；回傳最終收藏檔 */
    fun write(c: Context, k: Kind, base: String, ext: String = k.ext, fill: (FileOutputStream) -> Unit): File {
        val target = newFile(c, k, base, ext)
        // The leading dot hides the partial file from list and count.
        val tmp = File(target.parentFile, ".tmp_${target.name}")
        try {
            tmp.outputStream().use(fill)
            if (!tmp.renameTo(target)) throw IllegalStateException("無法寫入收藏")
        } finally {
            // After a successful rename the temporary file no longer exists. On failure this
            // removes the partial file, and the exception still propagates.
            tmp.delete()
        }
        return target
    }

    /** 將文件每頁以圖片收藏 */
    fun addDocImages(c: Context, doc: File): Int {
        val pages = Store.pages(doc)
        val safe = Store.safeName(doc)
        pages.forEachIndexed { i, page ->
            val base = if (pages.size == 1) safe else "%s_%02d".format(Locale.US, safe, i + 1)
            write(c, Kind.IMAGE, base) { out ->
                page.inputStream().use { it.copyTo(out) }
            }
        }
        return pages.size
    }

    fun addDocPdf(c: Context, doc: File): File =
        write(c, Kind.PDF, Store.safeName(doc)) { out ->
            Store.writePdf(Store.pages(doc), out)
        }

    fun addText(c: Context, base: String, text: String): File =
        write(c, Kind.TXT, base) { out ->
            out.write(TextCodec.encode(text, Charsets.UTF_8, true, true))
        }

    /** 匯入單一 Uri 到收藏 */
    fun importUri(c: Context, uri: Uri, mime: String?, fileName: String?): Kind? {
        val kind = classify(mime, fileName) ?: return null
        // "photo.heic" gives "photo". A missing or blank stem, such as in ".pdf", falls back to
        // the Kind label.
        val base = fileName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            ?: kind.label
        val ext = (fileName ?: "").substringAfterLast('.', "").lowercase()
        fun copy(out: FileOutputStream) {
            // A null stream throws here, and importFiles counts that as a failure.
            c.contentResolver.openInputStream(uri)!!.use { it.copyTo(out) }
        }
        when {
            // PDF and TXT are copied under the Kind's default extension. Known image extensions
            // keep their own, with "jpeg" normalised to "jpg". An extensionless name with a mapped
            // MIME type gets that type's extension, for example "IMG" with image/png becomes
            // IMG.png. Anything else is converted to JPG.
            kind != Kind.IMAGE -> write(c, kind, base) { copy(it) }
            ext in KEEP_IMAGE -> write(c, kind, base, if (ext == "jpeg") "jpg" else ext) { copy(it) }
            ext.isEmpty() && MIME_EXT.containsKey((mime ?: "").lowercase()) ->
                write(c, kind, base, MIME_EXT.getValue(mime!!.lowercase())) { copy(it) }
            else -> write(c, kind, base) { out -> Store.imageToJpeg(c, uri, out) }
        }
        return kind
    }

    /** 批次匯入的結果統計 */
    class Batch(val got: Map<Kind, Int>, val skipped: Int, val failed: Int) {
        /**
         * maxByOrNull returns the first maximum, so ties go to the kind inserted earliest.
         */
        val top: Kind? get() = got.maxByOrNull { it.value }?.key
        val message: String get() {
            val parts = got.map { (k, n) -> "${k.label} $n 個" }.toMutableList()
            if (skipped > 0) parts += "略過其他類型 $skipped 個"
            if (failed > 0) parts += "失敗 $failed 個"
            val summary = parts.joinToString("，")
            // With got {IMAGE=2} and skipped 1, the message reads "已加入我的收藏：圖片 2 個，略過其他類型 1 個".
            return if (got.isEmpty()) "沒有加入任何收藏（$summary）"
            else "已加入我的收藏：$summary"
        }
    }

    fun importFiles(c: Context, files: List<File>): Batch {
        val got = LinkedHashMap<Kind, Int>()
        var skipped = 0; var failed = 0
        for (f in files) {
            // No MIME type is passed, so classification rests on the file name alone.
            val result = runCatching { importUri(c, Uri.fromFile(f), null, f.name) }
            if (result.isFailure) { failed++; continue }
            val kind = result.getOrNull()
            if (kind == null) { skipped++; continue }
            got[kind] = (got[kind] ?: 0) + 1
        }
        return Batch(got, skipped, failed)
    }

    /**
     * Uses the same name-only test as importFiles.
     */
    fun canImport(f: File): Boolean = f.isFile && classify(null, f.name) != null

    /** 重新命名收藏檔（只改名稱，不動副檔名）；回傳新檔，null=失敗 */
    fun rename(f: File, newBase: String): File? {
        val ext = f.extension
        val name = clean(newBase)
        var target = File(f.parentFile, "$name.$ext")
        var i = 2
        // Stopping at f itself means renaming to the current name returns f unchanged. A clash
        // with another file gets a " (2)"-style suffix.
        while (target.exists() && target != f) { target = File(f.parentFile, "$name ($i).$ext"); i++ }
        if (target == f) return f
        // null means renameTo refused, and the original file stays where it was.
        return if (f.renameTo(target)) target else null
    }
}
