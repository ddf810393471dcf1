package com.quatato.docscan

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

/**
 * 「收進我的收藏」選單：收成 PDF、圖片，或兩者都收。
 * 「移動」＝先收進收藏、再把原本的刪掉；「複製」則保留原檔。
 */
fun AppCompatActivity.collectDoc(doc: File, done: (removed: Boolean) -> Unit) {
    // Item order matters: runCollect reads index 0 as PDF, 1 as images and 2 as both.
    val ss = arrayOf("收成 PDF（整份一個檔）", "收成圖片（每頁一張）", "PDF 和圖片都收")
    MaterialAlertDialogBuilder(this)
        .setTitle("加入我的收藏")
        .setItems(ss) { _, i ->
            MaterialAlertDialogBuilder(this)
                .setTitle(ss[i])
                .setMessage("複製：收好後，最近的文件裡也保留一份。\n移動：收好後，從最近的文件移除。")
                .setNegativeButton("取消", null)
                .setNeutralButton("移動") { _, _ -> runCollect(doc, i, true, done) }
                .setPositiveButton("複製") { _, _ -> runCollect(doc, i, false, done) }
                .show()
        }
        .show()
}

private fun AppCompatActivity.runCollect(doc: File, what: Int, move: Boolean, done: (Boolean) -> Unit) {
    busy(this, "加入收藏…", {
        buildList {
            if (what == 0 || what == 2) { Fav.addDocPdf(this@runCollect, doc); add("PDF") }
            if (what == 1 || what == 2) add("${Fav.addDocImages(this@runCollect, doc)} 張圖片")
        }.joinToString("、")
    }) {
        if (it.isFailure) { showError(this, "加入收藏失敗。", it.exceptionOrNull()); return@busy }
        // Runs only after every requested copy succeeded, since a failure returns above, so a move
        // never deletes the only copy.
        if (move) doc.deleteRecursively()
        // "Both" (2) opens the PDF tab; only images-only opens the image tab.
        val tab = if (what == 1) Fav.Kind.IMAGE else Fav.Kind.PDF
        MaterialAlertDialogBuilder(this)
            .setTitle(if (move) "已移到我的收藏" else "已複製到我的收藏")
            .setMessage("收了 ${it.getOrNull()}。")
            .setNegativeButton("關閉") { _, _ -> done(move) }
            .setPositiveButton("看我的收藏") { _, _ ->
                done(move)
                // done(move) has already run, so the caller updates its list before favourites
                // open.
                startActivity(Intent(this, FavActivity::class.java).putExtra("tab", tab.ordinal))
            }
            .setOnCancelListener { done(move) }
            .show()
    }
}

/** 「收進我的收藏」選單選「文字」：把文字收成 TXT。 */
fun AppCompatActivity.collectText(base: String, text: String) {
    // Blank text is rejected here so no empty TXT is ever stored.
    if (text.isBlank()) { toast(this, "目前沒有文字可以收藏"); return }
    busy(this, "加入收藏…", { Fav.addText(this, base, text) }) {
        val f = it.getOrNull()
        if (f == null) { showError(this, "加入收藏失敗。", it.exceptionOrNull()); return@busy }
        MaterialAlertDialogBuilder(this)
            .setTitle("已加入我的收藏")
            .setMessage("TXT 收藏：${f.name}")
            .setNegativeButton("關閉", null)
            .setPositiveButton("看我的收藏") { _, _ ->
                startActivity(Intent(this, FavActivity::class.java).putExtra("tab", Fav.Kind.TXT.ordinal))
            }
            .show()
    }
}
