/*
 * Builds ordered label/value rows describing an image, a plain file or folder, or a
 * scanned-document folder, and shows any such list in a dialog. The three row builders share the
 * size and time formatters. fileRows hands image files over to imageRows. The Activity extension
 * renders the rows with styled labels and offers a copy-all button. fullPath recovers a filesystem
 * path from a Uri, and Menu.addInfo adds an always-shown action item that runs the caller's
 * callback.
 */
package com.quatato.docscan

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.provider.DocumentsContract
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/** 檔案/掃描件的詳細資訊。 */
object Info {

    const val PRIVATE_NOTE =
        "看不到。這是本 App 的私有空間，要拿出來請用存相簿、另存、分享"

    /** 位元組 → 人看得懂的大小。 */
    fun size(bytes: Long): String = when {
        // Negative counts show as unknown rather than as a negative size.
        bytes < 0 -> "不明"
        bytes < 1024 -> "$bytes B"
        // Thresholds are binary, so 1536 bytes gives "1.5 KB" and 3145728 gives "3.00 MB".
        // Locale.US keeps the decimal separator a dot on every device locale.
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.2f MB", bytes / 1024.0 / 1024.0)
    }

    /**
     * File.lastModified returns 0 for a missing or unreadable file, so that case shows as unknown.
     */
    fun time(ms: Long): String =
        if (ms <= 0) "不明"
        else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(Date(ms))

    /** 所在分類：最近的文件／我的⭐收藏。 */
    fun where(c: Context, f: File): String {
        val docs = Store.docsDir(c).path
        // Favourite folders are tested before the documents folder, so a path matching both
        // prefixes gets the favourites label.
        for (k in Fav.Kind.entries) {
            if (f.path.startsWith(Fav.dir(c, k).path))
                return "我的⭐收藏 › ${k.label}收藏"
        }
        if (f.path.startsWith(docs)) {
            // A folder is itself the document, while a file inside one takes its parent folder as
            // the document whose title is shown.
            val doc = if (f.isDirectory) f else f.parentFile
            return if (doc != null) "最近的文件 › ${Store.title(doc)}" else "最近的文件"
        }
        return f.path  // 其他位置：顯示完整路徑
    }

    fun typeOf(f: File): String {
        return when (f.extension.lowercase()) {
            "jpg", "jpeg" -> "JPEG 圖片"
            "png" -> "PNG 圖片"
            "webp" -> "WebP 圖片"
            "gif" -> "GIF 圖片"
            "bmp" -> "BMP 圖片"
            "pdf" -> "PDF 文件"
            "txt" -> "TXT 文字檔"
            "" -> "（無副檔名）"
            else -> "${f.extension.uppercase()} 檔"
        }
    }

    // ── 圖片 ──

    fun imageRows(c: Context, f: File, pos: Int = -1, total: Int = 0): List<Pair<String, String>> {
        val rows = mutableListOf<Pair<String, String>>()

        // 尺寸（只讀邊界，不解整張圖，大圖也快）
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the bounds are decoded into o, and no bitmap is kept. A file that cannot be decoded
        // leaves outWidth non-positive, so the size rows below are skipped.
        BitmapFactory.decodeFile(f.path, o)

        rows += "檔名" to f.name
        // pos is zero-based, so pos 2 with total 5 reads as the 3rd of 5. The row only appears
        // when the caller passes a total above 1.
        if (total > 1) rows += "位置順序" to "第 ${pos + 1} 張，共 $total 張"
        rows += "類型" to typeOf(f)
        if (o.outWidth > 0) {
            // The count is in units of 10,000 pixels, so 4000 × 3000 gives 1200. The Long multiply
            // keeps large dimensions from overflowing Int.
            val mp = o.outWidth.toLong() * o.outHeight / 10000.0
            rows += "尺寸" to "${o.outWidth} × ${o.outHeight} 像素（約 ${
                String.format(Locale.US, "%.0f", mp)} 萬像素）"
            // 以 A4 長邊（297 mm ≈ 11.69 英吋）換算
            val dpi = max(o.outWidth, o.outHeight) / 11.69291338582677
            // The longer pixel side is divided by A4's long edge in inches, so a 4000 px side
            // gives about 342 dpi.
            rows += "相當於 A4 列印" to "約 ${String.format(Locale.US, "%.0f", dpi)} dpi"
        }
        rows += "檔案大小" to size(f.length())
        rows += "最後修改" to time(f.lastModified())

        // EXIF：拍攝時間、裝置
        runCatching { ExifInterface(f.path) }.getOrNull()?.let { ex ->
            ex.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?.takeIf { it.isNotBlank() }
                ?.let { rows += "拍攝時間" to it.replaceFirst(":", "-").replaceFirst(":", "-") }
            // The first two colons of the EXIF capture time, which sit in its date part, became
            // dashes above. Make and model are trimmed, blanks are dropped and duplicates removed
            // before joining, so an identical make and model print once and an empty result adds
            // no row.
            listOfNotNull(ex.getAttribute(ExifInterface.TAG_MAKE), ex.getAttribute(ExifInterface.TAG_MODEL))
                .map(String::trim).filter(String::isNotEmpty).distinct().joinToString(" ")
                .takeIf(String::isNotEmpty)?.let { rows += "拍攝裝置" to it }
        }

        // The category and the privacy note are only added for files under the app's filesDir.
        if (inApp(c, f)) rows += "所在分類" to where(c, f)

        // 路徑 + 私有空間說明
        rows += "完整路徑" to f.absolutePath
        if (inApp(c, f)) rows += "檔案管理員看得到嗎" to PRIVATE_NOTE

        return rows
    }

    /** 這個檔是不是在本 App 的私有空間裡（=檔案管理員看不到喔） */
    fun inApp(c: Context, f: File): Boolean = f.absolutePath.startsWith(c.filesDir.absolutePath)

    // ── 一般檔案（含資料夾） ──

    fun fileRows(c: Context, f: File): List<Pair<String, String>> {
        // The extension is lowercased before the IMAGE_EXT check. Folders never take this path
        // because isFile is false, and images come back without a position row.
        if (f.isFile && f.extension.lowercase() in FilesActivity.IMAGE_EXT)
            return imageRows(c, f)

        val rows = mutableListOf<Pair<String, String>>()
        rows += "名稱" to f.name
        if (f.isDirectory) {
            // listFiles returns null when the directory cannot be read, which is reported instead
            // of being shown as empty.
            val kids = f.listFiles()
            if (kids == null) rows += "內容" to "系統不讓 App 讀取"
            else {
                val files = kids.filter(File::isFile)
                rows += "內容" to "${kids.count(File::isDirectory)} 個資料夾、${files.size} 個檔案"
                // Only direct child files are summed; subfolder contents are not counted.
                rows += "檔案合計（不含子資料夾）" to size(files.sumOf(File::length))
            }
        } else {
            rows += "類型" to typeOf(f)
            // %,d groups thousands, so 1234567 prints as 1,234,567 next to the rounded size.
            rows += "檔案大小" to "${size(f.length())}（${String.format(Locale.US, "%,d", f.length())} 位元組）"
        }
        rows += "最後修改" to time(f.lastModified())
        rows += "完整路徑" to f.absolutePath
        if (f.name.startsWith(".")) rows += "隱藏" to "是（. 開頭的名稱）"
        return rows
    }

    /**
     * 從 content:// 還原原始完整路徑：file://、文件 URI（raw:、外部儲存），最後查 _data 欄位；
     * 查不到或出錯就回 null。
     */
    fun fullPath(c: Context, u: Uri): String? {
        if (u.scheme == ContentResolver.SCHEME_FILE) return u.path
        // Any failure while parsing the document id is swallowed so the _data query below still
        // runs.
        runCatching {
            if (DocumentsContract.isDocumentUri(c, u)) {
                val id = DocumentsContract.getDocumentId(u)
                // raw: ids hold the absolute path after the prefix.
                if (id.startsWith("raw:")) return id.removePrefix("raw:")
                // External-storage ids are volume:relative, so "primary:Download/a.pdf" becomes
                // /storage/emulated/0/Download/a.pdf, and another volume id becomes
                // /storage/<id>/….
                if (u.authority == "com.android.externalstorage.documents" && ':' in id)
                    return "/storage/" + id.substringBefore(':').let { if (it == "primary") "emulated/0" else it } +
                        "/" + id.substringAfter(':')
            }
        }
        // A value is returned only when the column holds an absolute path. A null cursor, an empty
        // result or a thrown exception all yield null.
        return runCatching {
            c.contentResolver.query(u, arrayOf("_data"), null, null, null)?.use { cur ->
                if (cur.moveToFirst() && !cur.isNull(0))
                    cur.getString(0)?.takeIf { it.startsWith("/") }?.let { return@runCatching it }
            }
            null
        }.getOrNull()
    }

    // ── 掃描件 ──

    fun docRows(c: Context, doc: File): List<Pair<String, String>> {
        val pages = Store.pages(doc)
        val total = pages.sumOf { it.length() }
        // The earliest and latest page modification times stand in for created and updated. With
        // no pages, both fall back to the folder's own time.
        val created = pages.minOfOrNull { it.lastModified() } ?: doc.lastModified()
        val updated = pages.maxOfOrNull { it.lastModified() } ?: doc.lastModified()
        // 建立時間優先取自資料夾命名（yyyyMMdd_HHmmss_SSS）
        val byName = runCatching {
            // A name that does not parse throws, and runCatching turns that into null, so created
            // is used instead.
            SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).parse(doc.name)?.time
        }.getOrNull()

        val rows = mutableListOf<Pair<String, String>>()
        rows += "標題" to Store.title(doc)
        rows += "頁數" to "${pages.size} 頁"
        rows += "總大小" to size(total)
        // Integer division, guarded against zero pages.
        if (pages.isNotEmpty()) rows += "平均每頁" to size(total / pages.size)
        rows += "建立時間" to time(byName ?: created)
        rows += "最後修改" to time(updated)
        rows += "所在分類" to "最近的文件"
        rows += "完整路徑（資料夾）" to doc.absolutePath + "/"
        rows += "檔案管理員看得到嗎" to PRIVATE_NOTE
        rows += "存出方式" to "存相簿、存成 PDF、分享，或加入我的⭐收藏"
        return rows
    }

}

/**
 * 資訊對話框：逐列顯示標題與內容，並可一鍵複製全部。
 */
fun Activity.showInfoDialog(title: String, rows: List<Pair<String, String>>) {
    // Showing a dialog on a finishing or destroyed Activity can fail, so nothing is shown.
    if (isFinishing || isDestroyed) return

    // density converts the dp padding below into pixels.
    val d = resources.displayMetrics.density
    val labelColor = MaterialColors.getColor(
        window.decorView,
        android.R.attr.textColorSecondary
    )

    val spannable = SpannableStringBuilder()

    // Rows are separated by a blank line, each showing the label in the secondary text colour with
    // the bold value on the next line.
    rows.forEachIndexed { index, (label, value) ->
        if (index > 0) spannable.append("\n\n")
        // Start offsets are taken before appending, so each span covers only the text just added.
        val labelStart = spannable.length
        spannable.append(label)
        spannable.setSpan(
            ForegroundColorSpan(labelColor),
            labelStart,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.append("\n")
        val valueStart = spannable.length
        spannable.append(value)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            valueStart,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    val body = TextView(this).apply {
        text = spannable
        textSize = 16f
        // Selectable text lets the user copy part of a value by hand.
        setTextIsSelectable(true)
        setLineSpacing(0f, 1.15f)
        val h = (24 * d).toInt()
        val v = (8 * d).toInt()
        setPadding(h, v, h, v)
    }

    MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setView(
            ScrollView(this).apply {
                // The ScrollView keeps long lists and long paths reachable on small screens.
                addView(body)
            }
        )
        .setNegativeButton("複製") { _, _ ->
            val copied = rows.joinToString(separator = "\n") { (label, value) ->
                "$label：$value"
            }
            // The clipboard gets unstyled text, one "label：value" line per row, with the dialog
            // title as the clip label.
            val clipboard = getSystemService(ClipboardManager::class.java)
            clipboard.setPrimaryClip(ClipData.newPlainText(title, copied))
            toast("已複製詳細資訊")
        }
        .setPositiveButton("關閉", null)
        .show()
}

/**
 * The item is returned so callers can adjust it further.
 */
fun Menu.addInfo(onClick: () -> Unit): MenuItem {
    return add("ⓘ 資訊").apply {
        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        setOnMenuItemClickListener {
            onClick()
            // Returning true marks the click as handled.
            true
        }
    }
}
