/*
 * Takes content shared from other apps and saves it into favorites through Fav. onCreate reads
 * stream URIs from a single or multiple send and falls back to EXTRA_TEXT, then passes them to
 * addFiles or addText. Both of those run the work through busy and report through done. done shows
 * a dialog that finishes the activity when it is closed or cancelled, and it can also open
 * FavActivity on a tab.
 */
package com.quatato.docscan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 「加入我的⭐收藏」：別的 APP 分享進來的照片／PDF／TXT 在這裡收進收藏。
 */
class FavAddActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 重建時不再重複處理同一份分享（旋轉不會重建，見 manifest 的 configChanges）
        if (savedInstanceState != null) return
        // When LicHook.allow returns false, nothing is imported and watchClose is scheduled to
        // finish the activity later.
        if (!LicHook.allow(this)) { window.decorView.postDelayed({ watchClose() }, 300); return }
        val uris = streams(intent)
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (uris.isNotEmpty()) addFiles(uris)
        else if (!text.isNullOrBlank()) addText(text)
        else { toast("沒有可以收藏的檔案"); finish() }
    }

    // 每 300ms 檢查一次，等視窗拿到焦點再結束
    private fun watchClose() {
        if (isFinishing) return
        if (!hasWindowFocus()) { window.decorView.postDelayed({ watchClose() }, 300); return }
        finish()
    }

    private fun streams(i: Intent): List<Uri> = when (i.action) {
        // A multiple send without the extra yields an empty list, so the text fallback or the
        // nothing-to-add toast applies.
        Intent.ACTION_SEND_MULTIPLE -> i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
        Intent.ACTION_SEND -> listOfNotNull(i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        else -> emptyList()
    }

    /**
     * A query that throws, returns no row or gives a null name falls back to the URI's last path
     * segment.
     */
    private fun nameOf(u: Uri): String? = runCatching {
        contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: u.lastPathSegment

    private fun addFiles(uris: List<Uri>) = busy("加入我的⭐收藏…", {
        val added = mutableMapOf<Fav.Kind, Int>(); var skipped = 0; var failed = 0
        for (u in uris) {
            // The per-URI type from the resolver is preferred, and the intent's overall type is
            // used when it is missing.
            val mime = runCatching { contentResolver.getType(u) }.getOrNull() ?: intent.type
            // A null result counts as skipped, an exception counts as failed, and any other result
            // increments that kind's count.
            runCatching { Fav.importUri(this, u, mime, nameOf(u)) }
                .onSuccess { it?.let { k -> added[k] = (added[k] ?: 0) + 1 } ?: skipped++ }
                .onFailure { failed++ }
        }
        Triple(added, skipped, failed)
    }, {
        // If the whole background block failed, every URI counts as failed, so three shared files
        // report three read failures.
        val (added, skipped, failed) = it.getOrNull() ?: Triple(emptyMap<Fav.Kind, Int>(), 0, uris.size)
        val lines = buildList {
            added.forEach { (k, n) -> add("${k.label}收藏：$n 個") }
            if (skipped > 0) add("不是圖片／PDF／TXT，略過：$skipped 個")
            if (failed > 0) add("讀取失敗：$failed 個")
        }
        done(
            if (added.isEmpty()) "沒有加入任何收藏" else "已加入我的⭐收藏",
            lines.joinToString("\n"),
            open = added.keys.firstOrNull(),
        )
    })

    private fun addText(text: String) {
        // The name is the first non-blank line, trimmed and cut to 20 chars, so "\n  Hello
        // world\nmore" gives "Hello world". Otherwise a timestamp name is used.
        val name = (text.lineSequence().firstNotNullOfOrNull { l -> l.trim().ifEmpty { null } } ?: "")
            .take(20)
            .ifEmpty { "文字 " + SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US).format(Date()) }
        busy("加入我的⭐收藏…", { Fav.addText(this, name, text) }) {
            val f = it.getOrNull()
            if (f == null) done("沒有加入任何收藏", "儲存失敗：${it.exceptionOrNull()?.localizedMessage}", null)
            else done("已加入我的⭐收藏", "TXT 收藏：${f.name}", Fav.Kind.TXT)
        }
    }

    private fun done(title: String, msg: String, open: Fav.Kind?) {
        val b = MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(msg)
            .setNegativeButton("關閉") { _, _ -> finish() }
            .setOnCancelListener { finish() }
        // The kind's ordinal is passed as the "tab" extra.
        if (open != null) b.setPositiveButton("看我的收藏") { _, _ ->
            startActivity(Intent(this, FavActivity::class.java)
                .putExtra("tab", open.ordinal).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        b.show()
    }
}
