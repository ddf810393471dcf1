/*
 * Shows the pages of one document folder, whose path arrives as the "dir" extra, and offers adding
 * scanned pages, OCR, gallery export, and PDF save, share or send to a computer. `pages` holds the
 * page files as a list read by `refresh()`, and the adapter, menus and exports all read that
 * field. `refresh()` runs on every resume and after each edit, so the field and list stay in step
 * with the folder. Slow work goes through `busy`, which takes a work block and then a callback
 * that receives a `Result`.
 */
package com.quatato.docscan

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

class DocActivity : AppCompatActivity() {
    private lateinit var doc: File
    private lateinit var toolbar: MaterialToolbar
    private lateinit var list: RecyclerView
    private var pages = listOf<File>()

    /**
     * Each returned uri is added to the document in turn. If one throws, the loop stops: earlier
     * uris stay added and later ones are skipped. `refresh` runs either way.
     */
    private val scanner = Scanner(this) { uris ->
        busy("整理掃描結果…", {
            uris.forEach { Store.addScannedJpeg(this, doc, it) }
        }) {
            it.exceptionOrNull()?.let { e -> toast("加頁失敗：${e.localizedMessage}") }
            refresh()
            if (pages.isNotEmpty()) {
                // With 5 pages this scrolls to position 4, the end of the list.
                list.scrollToPosition(pages.size - 1)
            }
        }
    }

    /**
     * Registered as a field because `registerForActivityResult` must be called before the activity
     * is started. The uri is null when the user cancels the file picker.
     */
    private val createPdf = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        uri ?: return@registerForActivityResult
        // The list is copied before the work starts, so a `refresh` during the write cannot change
        // which files go into the PDF.
        val files = pages
        // Mode "wt" truncates a file the user chose to overwrite. A null stream throws at `!!`
        // instead of writing.
        busy("製作 PDF…", { contentResolver.openOutputStream(uri, "wt")!!.use { os -> Store.writePdf(files, os) } }) {
            if (it.isSuccess) showSaved("PDF 已儲存到", uri, "application/pdf")
            else showError("PDF 儲存失敗。", it.exceptionOrNull())
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Without the extra there is no document to show, so the screen closes at once.
        val path = intent.getStringExtra("dir") ?: return finish()
        doc = File(path)
        setContentView(R.layout.activity_doc)
        applyInsets(findViewById(R.id.root))

        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.menu.add("⭐ 收藏").apply {
            setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
            // The screen closes only when the document was moved into favourites and so removed.
            setOnMenuItemClickListener { this@DocActivity.collectDoc(doc) { removed -> if (removed) finish() }; true }
        }
        toolbar.menu.addInfo { showInfoDialog("文件資訊", Info.docRows(this, doc)) }
        toolbar.menu.add("💻 傳到電腦").setOnMenuItemClickListener { sendDocToPc(); true }
        toolbar.menu.add("重新命名").setOnMenuItemClickListener {
            // After a rename, `refresh` re-reads the toolbar title from `Store.title(doc)`.
            renameDoc(this, doc) { refresh() }; true
        }
        toolbar.menu.add("刪除這份文件").setOnMenuItemClickListener {
            confirmDeleteDoc(); true
        }

        list = findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = Adapter()

        // Scanning starts only when `LicHook.allow` returns true.
        findViewById<View>(R.id.btnAdd).setOnClickListener { if (LicHook.allow(this)) scanner.start() }
        findViewById<View>(R.id.btnOcr).setOnClickListener { ocr(pages) }
        findViewById<View>(R.id.btnGallery).setOnClickListener { saveGallery() }
        // The file name is only a suggestion. The picked uri arrives in the `createPdf` callback.
        findViewById<View>(R.id.btnPdf).setOnClickListener { createPdf.launch(Store.safeName(doc) + ".pdf") }
        findViewById<View>(R.id.btnShare).setOnClickListener { sharePdf() }
    }

    /**
     * This also covers the first start, since `onResume` follows `onCreate`.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun refresh() {
        pages = Store.pages(doc)
        if (pages.isEmpty()) {
            // 文件變空（最後一頁被刪光等）→ 整個資料夾刪掉並返回，不留空文件
            doc.deleteRecursively(); finish(); return
        }
        toolbar.title = Store.title(doc)
        toolbar.subtitle = "${pages.size} 頁"
        // The adapter reads `pages` directly, so after the list is replaced every row is rebound.
        list.adapter?.notifyDataSetChanged()
    }

    private fun ocr(files: List<File>) {
        startActivity(Intent(this, OcrActivity::class.java)
            .putStringArrayListExtra("files", ArrayList(files.map { it.path })))
    }

    private fun saveGallery() {
        val files = pages
        busy("存到相簿…", { Store.saveToGallery(this, files, Store.safeName(doc)) }) {
            // On failure this yields an empty list, so a failure and an empty success both reach
            // the error branch.
            val uris = it.getOrDefault(emptyList())
            when {
                uris.isEmpty() -> showError("存相簿失敗。", it.exceptionOrNull())
                // With 3 saved images, the third message shows "3" and links to the first uri.
                uris.size == 1 -> showSaved("已存到相簿", uris[0], "image/jpeg")
                else -> showSaved("已存 ${uris.size} 張到相簿，第 1 張在", uris[0], "image/jpeg")
            }
        }
    }

    private fun sharePdf() {
        val files = pages
        // The "share" cache folder is wiped and recreated on each call, so it holds only the
        // newest PDF.
        val out = File(cacheDir, "share").apply { deleteRecursively(); mkdirs() }
        val pdf = File(out, Store.safeName(doc) + ".pdf")
        busy("製作 PDF…", {
            pdf.outputStream().use { Store.writePdf(files, it) }
        }) {
            if (it.isFailure) { toast("製作失敗：${it.exceptionOrNull()?.localizedMessage}"); return@busy }
            // The authority "$packageName.files" must match a FileProvider declared for the app,
            // or this call throws.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", pdf)
            val i = Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the uri in clipData lets the read-permission flag reach the app picked in
            // the chooser.
            i.clipData = android.content.ClipData.newRawUri(pdf.name, uri)
            startActivity(Intent.createChooser(i, "分享 PDF"))
        }
    }

    private fun sendDocToPc() {
        val files = pages
        val name = Store.safeName(doc)
        MaterialAlertDialogBuilder(this)
            .setTitle("傳到電腦")
            .setItems(arrayOf(
                "做成一個 PDF 傳（${files.size} 頁）",
                "每頁一張圖片傳（${files.size} 張）",
            )) { _, which ->
                if (which == 1) {
                    // Each item is named after the document. For a document named Receipt with 3
                    // jpg pages, the names are Receipt_1.jpg, Receipt_2.jpg and Receipt_3.jpg. A
                    // single page becomes Receipt.jpg.
                    sendToPc(files.mapIndexed { i, f ->
                        val n = if (files.size == 1) "$name.${f.extension}"
                        else "${name}_${i + 1}.${f.extension}"
                        PcItem.of(f, n)
                    })
                } else {
                    // This uses the same "share" folder as `sharePdf`, so it replaces any PDF left
                    // there.
                    val out = File(cacheDir, "share").apply { deleteRecursively(); mkdirs() }
                    val pdf = File(out, "$name.pdf")
                    busy("製作 PDF…", { pdf.outputStream().use { Store.writePdf(files, it) } }) {
                        if (it.isFailure) toast("製作失敗：${it.exceptionOrNull()?.localizedMessage}")
                        else sendToPc(listOf(PcItem.of(pdf)))
                    }
                }
            }.show()
    }

    private fun confirmDeleteDoc() {
        MaterialAlertDialogBuilder(this)
            .setMessage("確定刪除這份文件？\n已存到相簿或另存的 PDF 不受影響。")
            .setNegativeButton("取消", null)
            .setPositiveButton("刪除") { _, _ -> doc.deleteRecursively(); finish() }
            .show()
    }

    /**
     * `idx` is zero-based and shown one-based. Deleting the last remaining page makes `refresh`
     * delete the folder and close the screen.
     */
    private fun pageMenu(f: File, idx: Int) {
        MaterialAlertDialogBuilder(this)
            .setTitle("第 ${idx + 1} 頁")
            .setItems(arrayOf("辨識這一頁的文字", "刪除這一頁")) { _, w ->
                if (w == 0) ocr(listOf(f))
                else MaterialAlertDialogBuilder(this)
                    .setMessage("確定刪除第 ${idx + 1} 頁？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("刪除") { _, _ -> f.delete(); refresh() }.show()
            }.show()
    }

    private inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.img)
        val num: TextView = v.findViewById(R.id.num)
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            Holder(LayoutInflater.from(p.context).inflate(R.layout.item_page, p, false))
        override fun getItemCount() = pages.size
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val f = pages[pos]
            h.num.text = "${pos + 1} / ${pages.size}"
            loadPage(h.img, f, 1600)
            h.itemView.setOnClickListener {
                // `PageActivity` receives every page path plus the position captured when this row
                // was bound.
                startActivity(Intent(this@DocActivity, PageActivity::class.java)
                    .putStringArrayListExtra("files", ArrayList(pages.map { it.path }))
                    .putExtra("index", pos))
            }
            h.itemView.setOnLongClickListener { pageMenu(f, pos); true }
        }
    }
}
