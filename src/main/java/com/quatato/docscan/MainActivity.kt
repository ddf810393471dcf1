/*
 * Runs the home screen, which lists recent documents and offers entry points for scanning, picking
 * images, PDF or TXT, translation, favorites and the file browser; most entry points are gated by
 * LicHook.allow. Every import goes through importInto: it creates an empty document folder through
 * Store and fills it through busy. Afterwards it either opens DocActivity or deletes the folder
 * and shows the reason. Files opened or shared from other apps enter through handleIncoming, which
 * uses kindOf to send them into the same PDF, TXT and image paths. onResume reloads the list from
 * Store and refreshes the license subtitle.
 */
package com.quatato.docscan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 改名對話框：確定時名稱去掉空白後不為空才存檔。 */
fun renameDoc(act: AppCompatActivity, doc: File, after: () -> Unit) {
    // The field starts with the current title fully selected, so typing replaces it.
    val et = EditText(act).apply { setText(Store.title(doc)); setSingleLine(); selectAll() }
    // Converts 20dp to pixels; this is the side padding, and half of it is used on top.
    val p = (20 * act.resources.displayMetrics.density).toInt()
    MaterialAlertDialogBuilder(act)
        .setTitle("重新命名")
        .setView(FrameLayout(act).apply { setPadding(p, p / 2, p, 0); addView(et) })
        .setNegativeButton("取消", null)
        .setPositiveButton("確定") { _, _ ->
            val name = et.text.toString().trim()
            // A blank or whitespace-only name closes the dialog with no change and no callback.
            if (name.isNotEmpty()) {
                Store.setTitle(doc, name)
                after()
            }
        }
        .show()
}

class MainActivity : AppCompatActivity() {

    private lateinit var list: RecyclerView
    private lateinit var empty: View
    /**
     * Replaced wholesale by refresh(); it is the adapter's only data source.
     */
    private var docs: List<File> = emptyList()

    /**
     * All uris returned by one scan go into a single new document with no preset title, each added
     * as a scanned JPEG page.
     */
    private val scanner = Scanner(this) { uris ->
        importInto("整理掃描結果…", null) { doc ->
            uris.forEach { Store.addScannedJpeg(this, doc, it) }
        }
    }

    /**
     * The photo picker is limited to 30 items, and an empty result does nothing.
     */
    private val pickImages = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(30)
    ) { uris -> if (uris.isNotEmpty()) openImages(uris) }

    // 只收真正是 PDF 的檔案，其他提示重選。
    private val pickPdf = registerForActivityResult(OpenOnly("application/pdf")) { uri ->
        if (uri == null) return@registerForActivityResult
        // The picker's filter alone is not relied on: the chosen uri is classified again by
        // kindOf, so only a PDF result reaches openPdf.
        if (kindOf(uri) == Kind.PDF) openPdf(uri) else toast("請選擇 PDF 檔")
    }

    // 只收真正是 TXT 的檔案，交給 TextActivity 開啟；其他提示重選。
    private val pickTxt = registerForActivityResult(OpenOnly("text/plain")) { uri ->
        if (uri == null) return@registerForActivityResult
        if (kindOf(uri) == Kind.TXT) openTxt(uri) else toast("請選擇 TXT 文字檔")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        applyInsets(findViewById(R.id.root))

        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = Adapter()

        // Favorites and Clear are the only buttons here that skip LicHook.allow.
        findViewById<View>(R.id.btnScan).setOnClickListener { if (LicHook.allow(this)) scanner.start() }
        findViewById<View>(R.id.btnImage).setOnClickListener {
            if (LicHook.allow(this))
                pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        findViewById<View>(R.id.btnPdf).setOnClickListener { if (LicHook.allow(this)) pickPdf.launch(Unit) }
        findViewById<View>(R.id.btnTxt).setOnClickListener { if (LicHook.allow(this)) pickTxt.launch(Unit) }
        findViewById<View>(R.id.btnTrans).setOnClickListener {
            if (LicHook.allow(this)) startActivity(Intent(this, TranslateActivity::class.java).putExtra("shoot", true))
        }
        findViewById<View>(R.id.btnFav).setOnClickListener {
            startActivity(Intent(this, FavActivity::class.java))
        }
        findViewById<View>(R.id.btnClear).setOnClickListener { clearRecent() }
        findViewById<View>(R.id.btnFiles).setOnClickListener {
            if (LicHook.allow(this)) startActivity(Intent(this, FilesActivity::class.java))
        }

        LicHook.attach(this, findViewById(R.id.toolbar))

        // Runs only on a fresh start; after recreation, handling it again would import the same
        // intent a second time.
        if (savedInstanceState == null) handleIncoming(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncoming(intent)
    }

    override fun onResume() {
        super.onResume()
        refresh()
        LicHook.refresh(this, findViewById(R.id.toolbar))
    }

    private fun refresh() {
        docs = Store.allDocs(this)
        list.adapter?.notifyDataSetChanged()
        empty.isVisible = docs.isEmpty()
    }

    // 外部開檔／分享進來：PDF、TXT、圖片各自開啟，其他提示不支援。
    private fun handleIncoming(i: Intent?) {
        if (i == null) return
        // VIEW uses the data uri and SEND uses EXTRA_STREAM. Any other action, or a missing uri,
        // returns before the license check, so no lock dialog appears for such intents.
        val uri: Uri = when (i.action) {
            Intent.ACTION_VIEW -> i.data
            Intent.ACTION_SEND -> i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            else -> null
        } ?: return
        if (!LicHook.allow(this)) return
        when (kindOf(uri, i.type)) {
            Kind.PDF -> openPdf(uri)
            Kind.TXT -> openTxt(uri)
            Kind.IMAGE -> openImages(listOf(uri))
            Kind.OTHER -> toast("不支援這種檔案")
        }
    }

    private enum class Kind { PDF, TXT, IMAGE, OTHER }

    // 判斷 URI 的真正內容是哪一種。先問 ContentResolver 的 MIME，
    // 拿不到才用 Intent 帶來的類型提示，再配合檔名副檔名判斷。
    private fun kindOf(uri: Uri, hint: String? = null): Kind {
        // The resolver's type wins. If the resolver returns null or throws, the intent's hint is
        // used, and without a hint mime becomes empty.
        val mime = (runCatching { contentResolver.getType(uri) }.getOrNull()
            ?: hint.orEmpty()).lowercase(Locale.ROOT)
        // The extension comes from the display name, or else from the uri's last path segment; a
        // name without a dot gives an empty extension. For example, "Report.PDF" gives "pdf", so
        // the result is Kind.PDF even if mime is empty.
        val ext = (fileName(uri) ?: uri.lastPathSegment.orEmpty())
            .substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Either the MIME type or the extension is enough, and branch order decides ties. For
        // example, mime "image/png" with extension "pdf" returns Kind.PDF.
        return when {
            mime == "application/pdf" || ext == "pdf" -> Kind.PDF
            mime == "text/plain" || ext == "txt" -> Kind.TXT
            mime.startsWith("image/") || ext in setOf("jpg","jpeg","png","webp","heic","heif","bmp","gif") -> Kind.IMAGE
            else -> Kind.OTHER
        }
    }

    /**
     * Returns null when the query throws, returns no cursor, or has no rows.
     */
    private fun fileName(uri: Uri): String? = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()


    // TXT：交給 TextActivity 原樣直顯，不入庫。
    private fun openTxt(uri: Uri) {
        // The grant flags pass this activity's access to the uri on to TextActivity.
        startActivity(Intent(this, TextActivity::class.java).setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    // 從檔案自身取顯示名（去掉副檔名），拿不到就回 null 走日期預設名。
    private fun displayName(uri: Uri): String? = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }

    private fun openImages(uris: List<Uri>) {
        // 單張用檔名當預設檔名；多張仍走日期預設名
        importInto("讀取圖片…", if (uris.size == 1) displayName(uris[0]) else null) { doc ->
            uris.forEach { Store.addImage(this, doc, it) }
        }
    }

    private fun openPdf(uri: Uri) {
        importInto("讀取 PDF…（頁數多時要等一下）", displayName(uri)) { doc ->
            Store.addPdf(this, doc, uri) { _, _ -> /* 忽略進度 */ }
        }
    }

    // 共用：建一個空文件夾 → 填頁 → 成功且有頁就開；否則刪掉並提示原因。
    private fun importInto(msg: String, title: String?, fill: (File) -> Unit) {
        // The folder exists before filling so a failure can remove it. A success that leaves zero
        // pages is treated like a failure.
        val dir = Store.newDoc(this, title)
        busy(msg, { fill(dir) }) { res ->
            if (res.isSuccess && Store.pages(dir).isNotEmpty()) {
                startActivity(Intent(this, DocActivity::class.java).putExtra("dir", dir.path))
            } else {
                dir.deleteRecursively()
                val err = res.exceptionOrNull()
                // A SecurityException is reported as a password-protected PDF, and any other error
                // shows its message. A success with no pages has no exception, so it shows the
                // generic unsupported-format text.
                val reason = when (err) {
                    is SecurityException -> "這份 PDF 有密碼保護，無法開啟"
                    else -> "無法開啟：" + (err?.localizedMessage ?: "檔案格式不支援")
                }
                toast(reason)
                // Reloads the list so it matches the folders that remain after the delete.
                refresh()
            }
        }
    }

    // 一鍵清除「最近的文件」這份清單（docs 紀錄檔夾）。
    // 只清最近文件清單本身——不碰原始檔、相簿、另存的 PDF／TXT、我的收藏。
    private fun clearRecent() {
        // Counts from Store, not the cached docs list, so the dialog shows the current number.
        val n = Store.allDocs(this).size
        if (n == 0) { toast("最近的文件已經是空的"); return }
        MaterialAlertDialogBuilder(this)
            .setTitle("清除最近的文件紀錄？")
            .setMessage(
                "清單裡的 $n 筆紀錄會清掉，無法復原。\n\n" +
                "不會刪除：手機裡的原始檔、存到相簿的圖片、另存的 PDF／TXT、我的收藏。\n\n" +
                "⚠️ 掃描後還沒存到相簿、PDF 或收藏的內容只在這份紀錄裡，清除後就沒有了；" +
                "想留的請先按住它「加入我的收藏」。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清除紀錄") { _, _ ->
                busy("清空中…", {
                    // Removes every entry under docsDir, then the share folder and open.pdf in the
                    // cache directory. The list refreshes only after this finishes.
                    Store.docsDir(this).listFiles()?.forEach { it.deleteRecursively() }
                    File(cacheDir, "share").deleteRecursively()
                    File(cacheDir, "open.pdf").delete()
                }) {
                    refresh()
                    toast("已清除最近的文件紀錄")
                }
            }
            .show()
    }

    private fun docMenu(doc: File) {
        MaterialAlertDialogBuilder(this)
            .setTitle(Store.title(doc))
            .setItems(arrayOf("加入我的收藏", "重新命名", "刪除")) { _, which ->
                when (which) {
                    // Every action refreshes the list afterwards, and deletion asks again before
                    // removing the folder.
                    0 -> collectDoc(doc) { refresh() }
                    1 -> renameDoc(this, doc) { refresh() }
                    else -> MaterialAlertDialogBuilder(this)
                        .setMessage("確定刪除「${Store.title(doc)}」？\n已存到相簿或另存的 PDF 不受影響。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("刪除") { _, _ -> doc.deleteRecursively(); refresh() }
                        .show()
                }
            }
            .show()
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        /**
         * Locale.US keeps the digits and pattern the same whatever the device locale.
         */
        private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_doc, parent, false))
        override fun getItemCount() = docs.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val doc = docs[position]
            val pages = Store.pages(doc)
            holder.title.text = Store.title(doc)
            // Shows the page count, then the folder's last-modified time in the yyyy-MM-dd HH:mm
            // pattern.
            holder.sub.text = "${pages.size} 頁　${fmt.format(Date(doc.lastModified()))}"
            // Only the first page is loaded as the thumbnail, passing 320; a document with no
            // pages loads nothing.
            pages.firstOrNull()?.let { loadPage(holder.thumb, it, 320) }
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@MainActivity, DocActivity::class.java).putExtra("dir", doc.path))
            }
            holder.itemView.setOnLongClickListener { docMenu(doc); true }
        }
    }

    private inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val thumb: ImageView = v.findViewById(R.id.thumb)
        val title: TextView = v.findViewById(R.id.title)
        val sub: TextView = v.findViewById(R.id.sub)
    }

}
