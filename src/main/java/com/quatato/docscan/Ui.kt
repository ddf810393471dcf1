/*
 * Shared activity helpers: toasts, a blocking busy dialog that runs work on a cached pool and
 * returns a Result on the UI thread, error and saved-file dialogs, an opener for outside apps, and
 * inset padding. The second half decodes image, PDF and text previews on a three-thread pool. Each
 * loader tags its target view with the file and applies the result only while the tag still
 * matches.
 */
package com.quatato.docscan

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

fun Activity.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

// busy 的工作各開一條執行緒，不會排在另一個 busy 後面等。
private val bg: ExecutorService = Executors.newCachedThreadPool()

/** 轉圈對話框（不能取消），work 在背景跑完後關掉，再在 UI 執行緒把結果交給 done。 */
fun <T> Activity.busy(msg: String, work: () -> T, done: (Result<T>) -> Unit) {
    // 20dp converted to pixels, used for the dialog padding and for the gap after the spinner.
    val p = (20 * resources.displayMetrics.density).toInt()
    val row = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(p, p, p, p)
        addView(CircularProgressIndicator(this@busy).apply { isIndeterminate = true })
        addView(TextView(this@busy).apply { text = msg; setPadding(p, 0, 0, 0) })
    }
    // Not cancelable, so the user cannot dismiss it and act while work is still running.
    val d = MaterialAlertDialogBuilder(this).setView(row).setCancelable(false).show()
    bg.execute {
        // Exceptions from work are caught into the Result, so done sees them as a failure and the
        // pool thread does not die.
        val r = runCatching(work)
        runOnUiThread {
            // The activity may be gone by now; its window and dialog went with it, so nothing is
            // shown.
            if (isDestroyed) return@runOnUiThread
            // Dismissed before done runs, so any dialog that done opens is not covered by the
            // spinner.
            d.dismiss()
            done(r)
        }
    }
}

/** 錯誤對話框：msg，有的話再加上例外訊息。 */
fun Activity.showError(msg: String, e: Throwable?) {
    if (isFinishing || isDestroyed) return
    // The exception's localized message, when there is one, goes after a blank line.
    MaterialAlertDialogBuilder(this)
        .setMessage(e?.localizedMessage?.let { "$msg\n\n$it" } ?: msg)
        .setPositiveButton("確定", null)
        .show()
}

/** 存好了：告訴使用者檔案在哪裡，可以直接開啟。 */
fun Activity.showSaved(msg: String, uri: Uri, mime: String) {
    if (isFinishing || isDestroyed) return
    // Shows Info.fullPath when it resolves the Uri, otherwise the raw Uri string.
    MaterialAlertDialogBuilder(this)
        .setMessage("$msg\n${Info.fullPath(this, uri) ?: uri.toString()}")
        .setNegativeButton("關閉", null)
        .setPositiveButton("開啟") { _, _ -> openSaved(uri, mime) }
        .show()
}

fun Activity.openSaved(uri: Uri, mime: String) {
    try {
        // Read permission on the Uri goes to the app that handles the VIEW intent; when no app
        // handles it, a toast replaces the crash.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: ActivityNotFoundException) {
        toast("手機上找不到可以開啟這個檔案的 App")
    }
}

/** 內容避開狀態列、導覽列和鍵盤（加在 root 原本的 padding 上）。 */
fun Activity.applyInsets(root: View) {
    // The original padding is captured once, so each inset pass adds to it rather than growing on
    // every call.
    val l = root.paddingLeft; val t = root.paddingTop; val r = root.paddingRight; val b = root.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, w ->
        val i = w.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        v.setPadding(l + i.left, t + i.top, r + i.right, b + i.bottom)
        // Returning the insets unconsumed lets child views still receive them.
        w
    }
}

// ── 縮圖與頁面解碼 ──

/** 解碼用的共用背景執行緒池。 */
val thumbs: ExecutorService = Executors.newFixedThreadPool(3)

/** 以 2 的次方縮小解碼，長邊約 maxSide（不小於它）；解不開回 null。 */
fun decodeSampled(f: File, maxSide: Int): Bitmap? {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, o)
    // A bounds-only pass that yields no size means the file is not a decodable image.
    if (o.outWidth <= 0 || o.outHeight <= 0) return null
    var s = 1
    // Example: a 4000×3000 image with maxSide 200 doubles s while 4000/(2s) ≥ 200, ending at s =
    // 16, so the decoded long side is 250.
    while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= maxSide) s *= 2
    return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = s })
}

private fun onUi(r: () -> Unit) {
    // Posts to the main looper so views are touched only on the UI thread.
    Handler(Looper.getMainLooper()).post { r() }
}

// 以下三個都先把 view.tag 設成檔案；結果回來時 view 已綁到別的檔案（清單回收）就丟掉。

fun loadPage(iv: ImageView, f: File, maxSide: Int) {
    iv.tag = f
    // Clears the old image at once so a recycled view does not show the previous file.
    iv.setImageDrawable(null)
    thumbs.execute {
        // Decode errors become a null bitmap, which leaves the view blank.
        val b = runCatching { decodeSampled(f, maxSide) }.getOrNull()
        onUi { if (iv.tag == f) iv.setImageBitmap(b) }
    }
}

/** PDF 第一頁縮圖；done 收到頁數（-1 讀不到、0 空白 PDF）。 */
fun loadPdfThumb(iv: ImageView, f: File, maxSide: Int, done: (pages: Int) -> Unit) {
    iv.tag = f
    // A cached preview is applied synchronously, so done runs before this function returns.
    Preview.pdfCached(f, maxSide)?.let { iv.setImageBitmap(it.thumb); done(it.pages); return }
    iv.setImageDrawable(null)
    thumbs.execute {
        val p = Preview.pdf(f, maxSide)
        onUi { if (iv.tag == f) { iv.setImageBitmap(p.thumb); done(p.pages) } }
    }
}

fun loadTxtPreview(tv: TextView, f: File) {
    tv.tag = f
    tv.text = ""
    thumbs.execute {
        val s = Preview.txt(f)
        onUi { if (tv.tag == f) tv.text = s }
    }
}
