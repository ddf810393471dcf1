/*
 * Takes files or text shared from another app and sends them to the PC through sendToPc, then
 * closes when the transfer reports its end. Each shared stream Uri becomes a PcItem carrying a
 * display name, a size and a function that opens the stream later. onCreate stops before reading
 * the intent when the activity is being recreated or when LicHook.allow refuses.
 */
package com.quatato.docscan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AppCompatActivity
import java.io.File

// 接收分享表單送來的檔案或文字,轉交給 sendToPc,傳完就關閉。
class PcSendActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // 重建時不要重送
            finish(); return
        }
        // 未授權: 等視窗取回焦點後再關閉
        if (!LicHook.allow(this)) {
            window.decorView.postDelayed({ watchClose() }, 300L)
            return
        }
        val uris  = streams(intent)
        val extra = intent.getStringExtra(Intent.EXTRA_TEXT)
        // Streams win: if both files and EXTRA_TEXT arrive, the text is ignored.
        if (uris.isNotEmpty()) {
            sendToPc(uris.map { item(it) }) { finish() }
        } else if (!extra.isNullOrBlank()) {
            sendToPc(emptyList(), extra) { finish() }
        } else {
            toast("沒有可以傳的檔案"); finish()
        }
    }

    // 視窗沒有焦點(例如上面還有對話框)就每 300ms 再檢查一次,取回焦點才關閉。
    private fun watchClose() {
        if (isFinishing) return
        if (!hasWindowFocus()) {
            window.decorView.postDelayed({ watchClose() }, 300L); return
        }
        finish()
    }

    private fun streams(i: Intent): List<Uri> = when (i.action) {
        Intent.ACTION_SEND_MULTIPLE ->
            @Suppress("DEPRECATION") (i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList())
        Intent.ACTION_SEND ->
            @Suppress("DEPRECATION") listOfNotNull(i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        else -> emptyList()
    }

    private fun item(u: Uri): PcItem {
        // size stays -1 when neither the provider nor a file path reports it; runCatching swallows
        // query failures, so naming still falls back.
        var name: String? = null; var size = -1L
        runCatching {
            contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null)?.use { if (it.moveToFirst()) {
                if (!it.isNull(0)) name = it.getString(0)
                if (!it.isNull(1)) size = it.getLong(1)
            } }
        }
        // For file: URIs, the on-disk length replaces any provider size, but only when the path is
        // a regular file.
        if (u.scheme == "file") u.path?.let { p -> File(p).let { if (it.isFile) size = it.length() } }
        val base = (name ?: u.lastPathSegment?.substringAfterLast('/') ?: "file")
        // Only dotless names get an extension from the MIME type, e.g. "scan" with application/pdf
        // becomes "scan.pdf", while "a.txt" is left as is.
        val ext = if ('.' in base) "" else
            contentResolver.getType(u)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }?.let { ".$it" } ?: ""
        // The stream is opened only when the lambda runs, not here; a null stream from the
        // resolver becomes an exception at that point.
        return PcItem(base + ext, size) { contentResolver.openInputStream(u) ?: error("讀不到這個檔案") }
    }
}
