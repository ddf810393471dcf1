/*
 * Shows one text file from intent.data. The raw bytes are read and decoded in the background, kept
 * in bytes, and the decoded text fills the TextView. The save button passes the shown text to
 * collectText, save-as writes the kept bytes through a CreateDocument request, and the menu item
 * hands the text to TranslateActivity when LicHook.allow permits. bytes stays null until the read
 * succeeds, which is how save-as and translate know there is nothing to use yet.
 */
package com.quatato.docscan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

/** TXT 原樣顯示（自動判斷編碼）；可收進我的收藏或另存一份。intent.data 是 file: 或 content: Uri。 */
class TextActivity : AppCompatActivity() {

    /**
     * Fallback title and suggested save-as name when the Uri yields no display name.
     */
    private var name = "文字檔.txt"
    private var bytes: ByteArray? = null

    // 另存：照原檔位元組寫出，不重新編碼。
    private val saveAs = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { out ->
        val b = bytes
        // out is null when the user cancels the save dialog.
        if (out == null || b == null) return@registerForActivityResult
        // Mode wt truncates an existing target, so a shorter file leaves no old bytes at its end.
        busy("儲存中…", { contentResolver.openOutputStream(out, "wt")!!.use { it.write(b) } }) {
            it.fold(
                onSuccess = { showSaved("文字檔已儲存到", out, "text/plain") },
                onFailure = { e -> showError("文字檔儲存失敗。", e) },
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)
        applyInsets(findViewById(R.id.root))
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        // Without a Uri there is nothing to show, so the screen closes at once.
        val uri = intent.data ?: return finish()
        name = displayName(uri)
        toolbar.title = name

        val tv = findViewById<TextView>(R.id.text)
        busy("讀取中…", {
            val b = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // Returns the bytes together with the text so save-as can write the original encoding
            // untouched.
            b to TextCodec.decode(b).text
        }) { r ->
            r.fold(
                onSuccess = { (b, s) -> bytes = b; tv.text = s },
                onFailure = { e -> showError("無法開啟這個文字檔。", e) },
            )
        }

        findViewById<View>(R.id.btnSave).setOnClickListener {
            // Passes the file name without its last extension, along with the text currently
            // shown.
            collectText(name.substringBeforeLast('.'), tv.text.toString())
        }
        findViewById<View>(R.id.btnSaveAs).setOnClickListener {
            if (bytes == null) toast("沒有可以另存的內容") else saveAs.launch(name)
        }
        // 整段文字拿去翻譯（TranslateActivity 的 "text"）
        toolbar.menu.add("🌐 翻譯").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).setOnMenuItemClickListener {
            if (bytes == null) toast("沒有可以翻譯的內容")
            else if (LicHook.allow(this)) startActivity(
                Intent(this, TranslateActivity::class.java).putExtra("text", tv.text.toString()),
            )
            true
        }
    }

    // 顯示名稱：content: 查 DISPLAY_NAME，查不到（或 file:）用路徑最後一段。
    private fun displayName(uri: Uri): String = runCatching {
        // The query runs inside runCatching, so a provider that throws, a missing row or a file:
        // Uri falls through to the path's last segment and then to the default name.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: name
}
