/*
 * Browses the shared storage tree one folder at a time, starting at the external storage root and
 * never going above it. load() reads the folder into Entry snapshots. show() builds the visible
 * list from that snapshot, or from a subfolder search result, combined with the search text, the
 * chosen sort comparator and the type chip, so every filter, sort or navigation change ends in
 * show(). Tapping opens images in PageActivity, PDFs in MainActivity, TXT in TextActivity and
 * anything else in an outside app. In pick mode, tapping importable files ticks them instead, and
 * the menu sends the ticked set to Fav.importFiles and returns its result.
 */
package com.quatato.docscan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 檔案總管：瀏覽共用儲存空間，圖片看縮圖、PDF 看第一頁、TXT 看開頭。
 * 帶 pickFav=true 開啟時可勾選檔案加入我的⭐收藏，回傳 "tab"（收到最多的分頁，-1＝沒有）。
 */
class FilesActivity : AppCompatActivity() {

    /**
     * Snapshot of one row taken when the folder is read: size is 0 for folders (see entryOf) and
     * time is the last-modified stamp, so sorting and the info line use these values rather than
     * fresh file reads.
     */
    class Entry(val file: File, val isDir: Boolean, val size: Long, val time: Long)

    companion object {
        // 副檔名一律小寫
        val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")
        val WORD_EXT = setOf("doc", "docx", "odt", "rtf")
        val SHEET_EXT = setOf("xls", "xlsx", "ods", "csv")
        val SLIDE_EXT = setOf("ppt", "pptx", "odp")
        val VIDEO_EXT = setOf("mp4", "mkv", "mov", "avi", "webm", "3gp")
        val AUDIO_EXT = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr")
        val ZIP_EXT = setOf("zip", "rar", "7z", "tar", "gz")
    }

    private lateinit var toolbar: MaterialToolbar
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView
    private lateinit var path: TextView
    private lateinit var btnUp: View
    private lateinit var permBox: View
    private lateinit var searchBar: View
    private lateinit var searchText: EditText

    /**
     * Top of the browsable tree; the back key, the up button and btnUp's enabled state all compare
     * paths against it, so navigation stops here.
     */
    private val root: File = Environment.getExternalStorageDirectory()
    private var dir: File = root
    private var all: List<Entry>? = emptyList()     // 目前資料夾；null＝讀不到
    private var deep: List<Entry>? = null            // 子資料夾搜尋結果
    private var items: List<Entry> = emptyList()     // 畫面上的清單
    /**
     * Type filter picked by the chips; it starts at FileKind.ALL, matching the chip that is
     * created checked.
     */
    private var kind = FileKind.ALL
    /**
     * Sort order chosen in the overflow menu; show() wraps it in the comparator chain on every
     * call, and the starting RefreshByName() matches the first sort item being checked in
     * buildMenu.
     */
    private var base: Comparator<Entry> = RefreshByName()
    /**
     * Set from the pickFav extra; it turns on tick boxes, the import menu item and the pick title.
     */
    private var pick = false
    /**
     * Ticked files in tick order; navigation never clears it, so ticks made in different folders
     * add up and are imported together.
     */
    private val checked = linkedSetOf<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)
        applyInsets(findViewById(R.id.root))
        toolbar = findViewById(R.id.toolbar)
        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)
        path = findViewById(R.id.path)
        btnUp = findViewById(R.id.btnUp)
        permBox = findViewById(R.id.permBox)
        searchBar = findViewById(R.id.searchBar)
        searchText = findViewById(R.id.searchText)
        pick = intent.getBooleanExtra("pickFav", false)

        toolbar.setNavigationOnClickListener { finish() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // 不在根目錄時，返回鍵先回上一層。
            override fun handleOnBackPressed() { if (dir.path != root.path) go(dir.parentFile ?: root) else finish() }
        })
        // Does nothing at the root, where load() has also disabled the button.
        btnUp.setOnClickListener { if (dir.path != root.path) go(dir.parentFile ?: root) }
        findViewById<TextView>(R.id.permText).text =
            "本 App 還沒有「所有檔案存取權」，只看得到一部分檔案。\n按「開啟權限」在系統設定裡允許後，回到這裡就會重新整理。"
        findViewById<View>(R.id.btnGrant).setOnClickListener {
            // Opens the system page for this package's all-files access; onResume re-checks the
            // permission and reloads when the user comes back.
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        }

        // 搜尋：打字即篩選目前資料夾；改字就放掉子資料夾搜尋的結果
        searchText.doAfterTextChanged { deep = null; show() }
        findViewById<View>(R.id.btnCloseSearch).setOnClickListener { closeSearch() }
        findViewById<View>(R.id.btnDeep).setOnClickListener { deepSearch() }

        // 類型篩選：一種一個 Chip，資料夾一律留著
        val chips = findViewById<ChipGroup>(R.id.typeChips)
        // One checkable chip per FileKind entry; only a chip turning on changes kind, so
        // unchecking fires nothing and the last chosen kind stays in force.
        for (k in FileKind.entries) chips.addView(Chip(this).apply {
            id = View.generateViewId()
            text = k.label
            isCheckable = true
            isChecked = k == FileKind.ALL
            setOnCheckedChangeListener { _, on -> if (on) { kind = k; show() } }
        })

        if (pick) toolbar.title = "挑選要收藏的檔案"
        buildMenu()
        list.layoutManager = LinearLayoutManager(this)
        // The adapter reads items directly, so show() must replace items before it notifies the
        // adapter.
        list.adapter = Adapter()
    }

    /** 從系統設定（權限）或其他畫面回來都重讀一次。 */
    override fun onResume() {
        super.onResume()
        permBox.isVisible = !Environment.isExternalStorageManager()
        // Reloading here also picks up files that changed while another screen was on top.
        load()
    }

    private fun buildMenu() {
        val m = toolbar.menu
        m.add("🔍 搜尋").apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // Only reveals the bar; filtering happens as the text changes.
            setOnMenuItemClickListener { searchBar.isVisible = true; searchText.requestFocus(); true }
        }
        if (pick) m.add("加入收藏").apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener { importChecked(); true }
        }
        // 排序：資料夾在前，同值依名稱
        val sorts = listOf<Pair<String, Comparator<Entry>>>(
            "依名稱" to RefreshByName(), "最新在前" to RefreshByTimeDescending(), "最大在前" to RefreshBySizeDescending()
        )
        // All sort items go in group 1, which setGroupCheckable makes single-choice, so checking
        // one clears the others.
        for ((t, c) in sorts) m.add(1, Menu.NONE, Menu.NONE, t).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            setOnMenuItemClickListener { base = c; it.isChecked = true; show(); true }
        }
        m.setGroupCheckable(1, true, true)
        // Sort items are added last, so the first of them sits at size minus three: index 2 in
        // pick mode (search, import, three sorts) and index 1 otherwise; that is the by-name item,
        // matching the starting comparator.
        m.getItem(m.size() - sorts.size).isChecked = true
    }

    /**
     * The search is closed first so the new listing is not filtered by the old text; then the
     * folder is read and the list scrolls back to the top.
     */
    private fun go(d: File) {
        dir = d
        closeSearch()
        load()
        list.scrollToPosition(0)
    }

    private fun load() {
        // listFiles returns null for an unreadable folder, which leaves all null and makes show()
        // print the cannot-read message instead of the empty-folder one.
        all = dir.listFiles()?.map(::entryOf)
        path.text = dir.path
        btnUp.isEnabled = dir.path != root.path
        show()
    }

    /**
     * Folder size is stored as 0 rather than File.length(), so size sorting treats all folders as
     * equal.
     */
    private fun entryOf(f: File) = Entry(f, f.isDirectory, if (f.isDirectory) 0 else f.length(), f.lastModified())

    private fun show() {
        val q = searchText.text.toString().trim()
        // The elvis takes deep as it is, already sorted in deepSearch; only the current-folder
        // branch is name-filtered and sorted here. An empty query matches every name, since
        // contains("") is true.
        val src = deep ?: all.orEmpty().filter { it.file.name.contains(q, ignoreCase = true) }
            .sortedWith(RefreshDirsFirst().then(RefreshThenByName(base)))
        // Folders survive the type filter so the user can still go into them.
        items = src.filter { it.isDir || kind.matches(it.file) }
        // Message order for an empty list: unreadable folder first, then no search match (deep
        // results or typed text), otherwise an empty folder.
        empty.text = when {
            all == null && deep == null -> "無法讀取這個資料夾。"
            deep != null || q.isNotEmpty() -> "找不到檔名含「$q」的項目。"
            else -> "這個資料夾是空的。"
        }
        empty.isVisible = items.isEmpty()
        // The whole list is redrawn because filtering and sorting can change any row.
        list.adapter?.notifyDataSetChanged()
    }

    private fun closeSearch() {
        // Clearing the text below fires the text watcher, which runs show() with deep already
        // null.
        searchBar.isVisible = false
        deep = null
        searchText.setText("")
    }

    /** 在背景走過目前資料夾底下每一層，找檔名含關鍵字的項目。 */
    private fun deepSearch() {
        val q = searchText.text.toString().trim()
        if (q.isEmpty()) return toast("請先輸入要找的檔名")
        // Remembers the starting folder. The result is applied only if the user is still in it,
        // and the folder itself is filtered out of the walk.
        val from = dir
        busy("搜尋子資料夾…", {
            // walkTopDown visits every file and folder beneath from; this runs inside busy on a
            // background thread.
            from.walkTopDown().filter { it != from && it.name.contains(q, ignoreCase = true) }
                .map(::entryOf)
                .sortedWith(DeepSearchThenByName(DeepSearchDirsFirst())).toList()
        }) { r ->
            r.onSuccess { if (from == dir) { deep = it; show(); list.scrollToPosition(0) } }
                .onFailure { showError("搜尋失敗。", it) }
        }
    }

    private fun toggle(f: File, pos: Int) {
        // remove returns false when the file was not ticked, so one call toggles: ticked files are
        // removed and others are added.
        if (!checked.remove(f)) checked.add(f)
        list.adapter?.notifyItemChanged(pos)
        // The count covers ticks in every folder visited, not only this one.
        toolbar.subtitle = "已選 ${checked.size} 項"
    }

    private fun importChecked() {
        val sel = checked.toList()
        if (sel.isEmpty()) return toast("請先勾選要收藏的檔案")
        busy("加入收藏…", { Fav.importFiles(this, sel) }) { r ->
            r.onSuccess { b ->
                toast(b.message)
                // The caller receives the ordinal of b.top in tab, or -1 when top is null.
                setResult(RESULT_OK, Intent().putExtra("tab", b.top?.ordinal ?: -1))
                finish()
            }.onFailure { showError("加入收藏失敗。", it) }
        }
    }

    /**
     * The authority is the package name plus .files; the test expects com.quatato.docscan.files on
     * shared PDFs.
     */
    private fun uriOf(f: File): Uri = FileProvider.getUriForFile(this, "$packageName.files", f)

    private fun open(e: Entry) {
        val f = e.file
        if (e.isDir) return go(f)
        val ext = f.extension.lowercase()
        when {
            ext in IMAGE_EXT -> {
                // 這一頁清單裡的圖片依序翻看
                val imgs = items.filter { !it.isDir && it.file.extension.lowercase() in IMAGE_EXT }.map { it.file.path }
                startActivity(
                    Intent(this, PageActivity::class.java)
                        .putStringArrayListExtra("files", ArrayList(imgs))
                        .putExtra("index", imgs.indexOf(f.path).coerceAtLeast(0))
                )
            }
            // PDFs go to this app's MainActivity as a VIEW intent; SINGLE_TOP with CLEAR_TOP
            // reuses an existing MainActivity in the task and clears the activities above it, this
            // one included.
            ext == "pdf" -> startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setDataAndType(uriOf(f), "application/pdf")
                    .addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
            )
            // TextActivity receives a plain file: Uri, which it reads through the content
            // resolver.
            ext == "txt" -> startActivity(Intent(this, TextActivity::class.java).setData(Uri.fromFile(f)))
            else -> openSaved(uriOf(f), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*")
        }
    }

    // ── 清單 UI ─────────────────────────────────────────────────────────────
    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        /**
         * Locale.US keeps the date line in ASCII digits whatever the device locale is.
         */
        private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            Holder(LayoutInflater.from(p.context).inflate(R.layout.item_file, p, false))

        override fun onBindViewHolder(h: Holder, pos: Int) {
            val e = items[pos]
            val f = e.file
            // Folders get an empty extension so none of the preview branches below apply to them.
            val ext = if (e.isDir) "" else f.extension.lowercase()
            // Local text for the info line, separate from the comparator field of the same name;
            // f.list() counts the folder's entries, or gives the cannot-read note when it returns
            // null.
            var base = if (e.isDir) f.list()?.let { "${it.size} 項" } ?: "無法讀取"
                       else Info.size(e.size) + "　" + fmt.format(Date(e.time))
            // 子資料夾搜尋的結果標出所在資料夾（相對於根目錄）
            if (deep != null) base = "📁 " + (f.parent ?: "").removePrefix(root.path).ifEmpty { "/" } + "　" + base
            h.name.text = f.name
            h.info.text = base
            // Every bound field is reset here because holders are recycled between files.
            h.icon.isVisible = true
            h.icon.text = if (e.isDir) "📁"
                else FileKind.entries.firstOrNull { it != FileKind.ALL && it.matches(f) }?.label?.substringBefore(' ') ?: "📄"
            // Clears the old bitmap so a recycled row never shows another file's thumbnail while
            // the new one decodes.
            h.thumb.setImageDrawable(null)
            h.thumb.isVisible = ext in IMAGE_EXT || ext == "pdf"
            h.preview.isVisible = ext == "txt"
            when {
                ext in IMAGE_EXT -> loadPage(h.thumb, f, 200)
                // The callback may run before loadPdfThumb returns (cached thumbnail) or later on
                // the main thread; it changes the row only for a page count above zero, and
                // loadPdfThumb skips it once the view holds another file.
                ext == "pdf" -> loadPdfThumb(h.thumb, f, 200) { pages ->
                    // 有縮圖 → 頁數放進資訊列並藏起圖示
                    if (pages > 0) { h.info.text = "$pages 頁　$base"; h.icon.isVisible = false }
                }
                ext == "txt" -> loadTxtPreview(h.preview, f)
            }
            // In pick mode only files that Fav.canImport accepts get a tick box; tapping any other
            // row opens it as usual.
            val can = pick && !e.isDir && Fav.canImport(f)
            h.check.isVisible = can
            h.check.isChecked = f in checked
            h.itemView.setOnClickListener { if (can) toggle(f, pos) else open(e) }
            h.itemView.setOnLongClickListener { showInfoDialog(f.name, Info.fileRows(this@FilesActivity, f)); true }
        }
    }

    private inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: TextView = v.findViewById(R.id.icon)
        val thumb: ImageView = v.findViewById(R.id.thumb)
        val name: TextView = v.findViewById(R.id.name)
        val info: TextView = v.findViewById(R.id.info)
        val preview: TextView = v.findViewById(R.id.preview)
        val check: CheckBox = v.findViewById(R.id.check)
    }
}
