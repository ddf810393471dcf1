/*
 * Shows the saved favourites as one tab per Fav.Kind, and lets the user open, share, delete,
 * rename, send or import them. onCreate builds the tabs and their listener, and onResume and every
 * action call refresh. refresh reloads items from Fav for the current kind and then rebuilds the
 * toolbar through buildMenu. The selecting flag and the checked set are shared by the menu, the
 * adapter and the click handlers, so every change to them is followed by an adapter notify and
 * buildMenu, which keeps check boxes and menu titles in step. The top-level functions at the end
 * let other screens add a document or text, then open this screen on the matching tab.
 */
package com.quatato.docscan

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 收藏夾：「我的收藏」— 三個分頁（圖片／PDF／TXT）。
 * 右上角「＋ 匯入」可從檔案總管或其他來源加入，依類型自動分到對應分頁。
 */
class FavActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabs: TabLayout
    private lateinit var list: RecyclerView
    private lateinit var empty: TextView

    /**
     * The tab being shown. It decides which Fav list is loaded, the layout manager, how rows are
     * built and the MIME type used for sharing.
     */
    private var kind: Fav.Kind = Fav.Kind.IMAGE
    /**
     * Snapshot of the current tab's files, replaced only by refresh. Adapter positions index into
     * it.
     */
    private var items: List<File> = emptyList()
    private var selecting = false
    /**
     * Files ticked in selection mode. A linked set keeps them in tick order, so checked.first() in
     * the rename item is the only entry when exactly one is ticked.
     */
    private val checked = linkedSetOf<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fav)
        applyInsets(findViewById(R.id.root))
        toolbar = findViewById(R.id.toolbar)
        tabs = findViewById(R.id.tabs)
        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)
        // Navigation and Back behave the same: in selection mode they only leave selection mode,
        // otherwise they close the screen.
        toolbar.setNavigationOnClickListener { if (selecting) endSelect() else finish() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (selecting) endSelect() else finish() }
        })

        for (k in Fav.Kind.entries) tabs.addTab(tabs.newTab().setText(k.label))
        // An out-of-range "tab" extra, or none at all, falls back to the image tab through
        // getOrNull.
        kind = Fav.Kind.entries.getOrNull(intent.getIntExtra("tab", 0)) ?: Fav.Kind.IMAGE
        // The tab is selected before the listener is added, so this does not trigger setupList or
        // refresh a second time. The list itself loads in onResume.
        tabs.getTabAt(kind.ordinal)?.select()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(t: TabLayout.Tab) {
                kind = Fav.Kind.entries[t.position]
                // Switching tabs always leaves selection mode, because ticked files belong to the
                // old kind.
                selecting = false; checked.clear()
                // The adapter is replaced, not just notified, because onCreateViewHolder shapes
                // each row by kind when it creates it.
                setupList(); refresh()
            }
            override fun onTabUnselected(t: TabLayout.Tab) {}
            override fun onTabReselected(t: TabLayout.Tab) {}
        })
        setupList()
    }

    /**
     * Refreshing on every resume picks up files added or removed by other screens, such as the
     * image pager or the import picker.
     */
    override fun onResume() { super.onResume(); refresh() }

    // ── 清單 ────────────────────────────────────────────────────────────────
    private fun setupList() {
        // Images use a 3-column grid, which matches the cell size worked out in
        // onCreateViewHolder. PDF and TXT use a plain list.
        list.layoutManager = if (kind == Fav.Kind.IMAGE) GridLayoutManager(this, 3) else LinearLayoutManager(this)
        list.adapter = Adapter()
    }

    private fun refresh() {
        items = Fav.list(this, kind)
        // Drops ticked files that are no longer listed, for example after a delete, so the
        // "selected N" count stays accurate.
        checked.retainAll(items.toSet())
        // 分頁標題帶數量。
        for (k in Fav.Kind.entries) {
            // Every tab title is rewritten with its own count, not just the current tab, so
            // imports into other kinds show up at once.
            tabs.getTabAt(k.ordinal)?.text = "${k.label}（${Fav.count(this, k)}）"
        }
        empty.text = "還沒有收藏的${kind.label}。\n\n在相簿或檔案管理員勾選檔案 → 分享 →「加入我的⭐收藏」，\n或按右上角「＋ 匯入」，\n圖片、PDF、TXT 會自動分到各自的收藏夾。"
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        list.adapter?.notifyDataSetChanged()
        buildMenu()
    }

    /**
     * The menu is cleared and rebuilt from scratch on each call, so it must be called again after
     * any change to selecting, checked or items.
     */
    private fun buildMenu() {
        toolbar.menu.clear()
        if (!selecting) {
            toolbar.title = "我的收藏"
            toolbar.menu.add("＋ 匯入").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                setOnMenuItemClickListener { importPick(); true }
            }
            // The select action is offered only when there is something to tick.
            if (items.isNotEmpty())
                toolbar.menu.add("勾選").apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    setOnMenuItemClickListener { startSelect(null); true }
                }
        } else {
            toolbar.title = "已選 ${checked.size} 項"
            // "all" is captured when the menu is built. The toggle below therefore relies on
            // buildMenu being run again after each change to checked.
            val all = checked.size == items.size && items.isNotEmpty()
            toolbar.menu.add(if (all) "全不選" else "全選").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                setOnMenuItemClickListener {
                    if (all) checked.clear() else checked.addAll(items)
                    list.adapter?.notifyDataSetChanged(); buildMenu(); true
                }
            }
            toolbar.menu.add("刪除").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                setOnMenuItemClickListener { deleteChecked(); true }
            }
            toolbar.menu.add("分享").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                setOnMenuItemClickListener { share(checked.toList()); true }
            }
            // 把勾選的收藏一次傳到電腦。
            toolbar.menu.add("💻 傳到電腦").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                setOnMenuItemClickListener {
                    val sel = checked.toList()
                    // The ticked files are converted with PcItem.of before being sent to sendToPc.
                    if (sel.isEmpty()) toast("請先勾選要傳的項目") else sendToPc(sel.map { PcItem.of(it) })
                    true
                }
            }
            // Rename is offered only for a single ticked file.
            if (checked.size == 1)
                toolbar.menu.add("重新命名").apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    setOnMenuItemClickListener { rename(checked.first()); true }
                }
        }
    }

    private fun startSelect(first: File?) {
        // A long press passes the pressed file so selection starts with it already ticked. The
        // menu passes null, which starts with nothing ticked.
        selecting = true; checked.clear(); first?.let { checked.add(it) }
        list.adapter?.notifyDataSetChanged(); buildMenu()
    }

    private fun endSelect() {
        selecting = false; checked.clear()
        list.adapter?.notifyDataSetChanged(); buildMenu()
    }

    private fun toggle(f: File) {
        // remove returns false when the file was not ticked, so the same call both ticks and
        // unticks.
        if (!checked.remove(f)) checked.add(f)
        list.adapter?.notifyItemChanged(items.indexOf(f))
        buildMenu()
    }

    /**
     * The authority must match a FileProvider entry for this package, or getUriForFile throws for
     * the file.
     */
    private fun uriOf(f: File): Uri = FileProvider.getUriForFile(this, "$packageName.files", f)

    // ── 動作 ────────────────────────────────────────────────────────────────
    private fun open(f: File) {
        when (kind) {
            // The image pager gets the whole tab's paths plus the start index. coerceAtLeast turns
            // a missing file's -1 into 0.
            Fav.Kind.IMAGE -> startActivity(
                Intent(this, PageActivity::class.java)
                    .putStringArrayListExtra("files", ArrayList(items.map { it.path }))
                    .putExtra("index", items.indexOf(f).coerceAtLeast(0))
            )
            Fav.Kind.TXT -> startActivity(Intent(this, TextActivity::class.java).setData(Uri.fromFile(f)))
            // PDFs ask first: choice 0 hands a content Uri to another app. The in-app route is
            // gated by LicHook.allow and reuses an existing MainActivity through SINGLE_TOP and
            // CLEAR_TOP.
            Fav.Kind.PDF -> MaterialAlertDialogBuilder(this)
                .setTitle(f.nameWithoutExtension)
                .setItems(arrayOf("用其他 App 開啟", "在本 App 開啟（可辨識文字、存相簿）")) { _, w ->
                    if (w == 0) openSaved(uriOf(f), "application/pdf")
                    else if (LicHook.allow(this))
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(uriOf(f), "application/pdf")
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                        )
                }.show()
        }
    }

    private fun share(fs: List<File>) {
        // Returns early with a toast when nothing is ticked.
        if (fs.isEmpty()) return toast("請先勾選要分享的項目")
        val uris = ArrayList(fs.map { uriOf(it) })
        // One file uses ACTION_SEND with a single stream. Two or more use ACTION_SEND_MULTIPLE
        // with the whole list. For example, 3 ticked PDFs give SEND_MULTIPLE with 3 Uris.
        val i = if (uris.size == 1)
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // Every shared file has the current tab's kind, so one MIME type covers them all.
        i.type = kind.mime
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // 所有 Uri 都放進 ClipData，讀取權限才會套用到每一個。
        i.clipData = ClipData.newRawUri(fs[0].name, uris[0]).apply {
            for (u in uris.drop(1)) addItem(ClipData.Item(u))
        }
        startActivity(Intent.createChooser(i, "分享"))
    }

    private fun deleteChecked() {
        // A snapshot is taken so the dialog acts on what was ticked when it opened.
        val sel = checked.toList()
        if (sel.isEmpty()) return toast("請先勾選要刪除的項目")
        MaterialAlertDialogBuilder(this)
            .setTitle("刪除 ${sel.size} 個收藏？")
            .setMessage("刪除後無法復原。已經分享或另存到別處的不受影響。")
            .setNegativeButton("取消", null)
            .setPositiveButton("刪除") { _, _ ->
                val failed = sel.count { !it.delete() }
                // Selection mode ends before refresh so the menu is rebuilt in normal mode.
                selecting = false; checked.clear()
                refresh()
                toast(if (failed == 0) "已刪除 ${sel.size} 項" else "有 $failed 項刪除失敗")
            }.show()
    }

    private fun rename(f: File) {
        // Only the base name is edited, and it is pre-selected for quick replacement.
        val et = EditText(this).apply { setText(f.nameWithoutExtension); setSingleLine(); selectAll() }
        val pad = (20 * resources.displayMetrics.density).toInt()
        MaterialAlertDialogBuilder(this)
            .setTitle("重新命名")
            .setView(FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(et) })
            .setNegativeButton("取消", null)
            .setPositiveButton("確定") { _, _ ->
                val name = et.text.toString().trim()
                // A blank name is silently ignored. A null result from Fav.rename is reported as a
                // failure. Either way selection mode ends and the list reloads.
                if (name.isNotEmpty() && Fav.rename(f, name) == null) toast("重新命名失敗")
                selecting = false; checked.clear()
                refresh()
            }.show()
    }

    // ── 匯入：從哪裡挑、一次做完，最後跳訊息說進哪幾類．都不收就告訴原因──────
    private val pickFiles = registerForActivityResult(OpenMany("image/*", "application/pdf", "text/plain")) {
        if (it.isNotEmpty()) importAll(it)
    }
    // 從檔案總管回來：結果在別的分頁就切過去。
    private val pickInFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val got = r.data?.getIntExtra("tab", -1) ?: -1
        if (got >= 0 && got != kind.ordinal) tabs.getTabAt(got)?.select()
        refresh()
    }

    private fun importPick() {
        // Importing is blocked entirely when LicHook.allow returns false.
        if (!LicHook.allow(this)) return
        MaterialAlertDialogBuilder(this)
            .setTitle("從哪裡匯入？")
            .setItems(
                arrayOf(
                    "📂 從檔案總管挑（看得到圖片縮圖、PDF 第一頁、TXT 開頭）",
                    "其他來源（系統檔案選擇器、雲端硬碟…）",
                )
            ) { _, w ->
                if (w == 0) pickInFiles.launch(
                    Intent(this, FilesActivity::class.java).putExtra("pickFav", true)
                ) else pickFiles.launch(Unit)
            }.show()
    }

    /** 一次匯入全部，最後統一回報各類數量、略過與失敗的個數。 */
    private fun importAll(uris: List<Uri>) {
        busy("加入收藏…", {
            // Counts per kind. The linked map keeps the order in which kinds were first imported,
            // which is the order used in the message.
            val done = LinkedHashMap<Fav.Kind, Int>()
            var unsupported = 0; var failed = 0
            for (u in uris) {
                // getType may throw for some providers, and a failure becomes a null MIME type.
                val mime = runCatching { contentResolver.getType(u) }.getOrNull()
                val hint = displayName(u)
                // Each Uri is wrapped separately, so one bad file counts as failed without
                // stopping the rest. A null kind means Fav would not take the file.
                runCatching { Fav.importUri(this, u, mime, hint) }
                    .onSuccess { k -> if (k == null) unsupported++ else done[k] = (done[k] ?: 0) + 1 }
                    .onFailure { failed++ }
            }
            Triple(done, unsupported, failed)
        }) { r ->
            val (done, unsupported, failed) = r.getOrDefault(Triple(emptyMap<Fav.Kind, Int>(), 0, uris.size))
            val parts = done.map { (k, n) -> "${k.label} $n 個" }.toMutableList()
            if (unsupported > 0) parts += "略過其他類型 $unsupported 個"
            if (failed > 0) parts += "失敗 $failed 個"
            toast(if (done.isEmpty()) "沒有加入任何收藏（${parts.joinToString("，")}）"
                  else "已加入：" + parts.joinToString("，"))
            // 目前分頁沒收到、但別的分頁有 → 切到收到最多的分頁。
            if (done.isNotEmpty() && kind !in done) {
                // On a tie, maxBy keeps the first kind in the map's order.
                val best = done.maxBy { it.value }.key
                tabs.getTabAt(best.ordinal)?.select()
            }
            refresh()
        }
    }

    /**
     * Returns null when the query throws, yields no row or the provider returns no cursor. use
     * closes the cursor in every case.
     */
    private fun displayName(u: Uri): String? =
        runCatching {
            contentResolver.query(u, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()

    // ── 清單 UI ─────────────────────────────────────────────────────────────
    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        // Density is read once, and px converts dp to pixels with truncation.
        private val d = resources.displayMetrics.density
        private fun px(v: Int) = (v * d).toInt()
        // A fixed Locale.US keeps digits and separators the same on every device locale.
        private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(p: ViewGroup, t: Int): Holder {
            // The check box ignores taps and focus so the row's own click listener handles
            // toggling.
            val box = CheckBox(p.context).apply { isClickable = false; isFocusable = false }
            if (kind == Fav.Kind.IMAGE) {
                // Fills the width with 3 square cells that each have 4dp margins. At 1080px and
                // density 3: (1080-24)/3-24 = 328px per image, plus 24px of margin = 352, and 3 ×
                // 352 = 1056 plus the 24px trimmed at the start = 1080.
                val s = (resources.displayMetrics.widthPixels - px(8)) / 3 - px(8)
                val img = ImageView(p.context).apply {
                    layoutParams = FrameLayout.LayoutParams(s, s)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(0xFF2A2A2A.toInt())
                }
                val cap = TextView(p.context).apply {
                    layoutParams = FrameLayout.LayoutParams(s, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                    setBackgroundColor(0x99000000.toInt()); setTextColor(0xFFFFFFFF.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    setPadding(px(4), px(2), px(4), px(2)); maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE
                }
                box.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
                )
                box.setBackgroundColor(0x88FFFFFF.toInt())
                val wrap = FrameLayout(p.context).apply {
                    layoutParams = RecyclerView.LayoutParams(s, s).apply { setMargins(px(4), px(4), px(4), px(4)) }
                    addView(img); addView(cap); addView(box)
                }
                // Image cells put the caption in the name slot and have no subtitle, so sub is
                // null.
                return Holder(wrap, img, cap, null, box)
            }
            val pdf = kind == Fav.Kind.PDF
            // PDF／TXT 列首都放縮圖位：PDF 疊上真縮圖（底下是 📄），TXT 只放 📝 圖示。
            val thumb = TextView(p.context).apply {
                text = if (pdf) "📄" else "📝"; setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            // Only PDF rows get an ImageView, laid over the 📄 text. TXT rows keep only the 📝
            // emoji.
            val thumbImg = if (pdf) ImageView(p.context).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_CENTER
            } else null
            val thumbWrap = FrameLayout(p.context).apply {
                layoutParams = LinearLayout.LayoutParams(px(if (pdf) 60 else 48), px(if (pdf) 80 else 48)).apply { setMargins(px(10), 0, px(12), 0) }
                if (pdf) setBackgroundColor(0x22888888)      // 幾乎透明的底
                addView(thumb)
                if (thumbImg != null) addView(thumbImg)
            }
            val name = TextView(p.context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f); maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
            val sub = TextView(p.context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); alpha = 0.65f }
            // TXT 用開頭幾行當預覽；PDF 的頁數顯示在副標。
            val preview = if (!pdf) TextView(p.context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); maxLines = 2
                ellipsize = TextUtils.TruncateAt.END; alpha = 0.85f; setPadding(0, px(3), 0, 0)
            } else null
            val col = LinearLayout(p.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                addView(name); addView(sub)
                if (preview != null) addView(preview)
            }
            val view = LinearLayout(p.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = px(64)                  // 統一列高，不論有沒有預覽行
                setPadding(0, px(6), px(8), px(6))
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(thumbWrap); addView(col); addView(box)
            }
            // The emoji view is passed as icon so onBindViewHolder can hide it once a PDF
            // thumbnail loads.
            return Holder(view, thumbImg, name, sub, box, thumb, preview)
        }

        override fun onBindViewHolder(h: Holder, pos: Int) {
            val f = items[pos]
            // Image captions drop the extension, while list rows show the full file name.
            h.name.text = if (kind == Fav.Kind.IMAGE) f.nameWithoutExtension else f.name
            // 副標：檔案大小＋修改日期。
            val base = Formatter.formatShortFileSize(this@FavActivity, f.length()) +
                       "　" + fmt.format(Date(f.lastModified()))
            h.sub?.text = base

            when (kind) {
                // The 400 and 240 arguments are passed as given to loadPage and loadPdfThumb.
                Fav.Kind.IMAGE -> h.img?.let { loadPage(it, f, 400) }
                // 有縮圖 → 頁數顯示在副標並藏起圖示；無縮圖 → 保留圖示。
                Fav.Kind.PDF -> h.img?.let { img ->
                    loadPdfThumb(img, f, 240) { pages ->
                        h.sub?.text = when {
                            // A positive page count prefixes the subtitle and hides the emoji
                            // icon. A negative result shows the cannot-preview note. Zero leaves
                            // the size and date only.
                            pages > 0 -> "${pages} 頁　$base"
                            pages < 0 -> "無法預覽（可能有密碼）　$base"
                            else -> base
                        }
                        h.icon?.visibility = if (pages > 0) View.GONE else View.VISIBLE
                    }
                }
                // TXT 沒有縮圖，把開頭幾行當預覽補上。
                Fav.Kind.TXT -> h.preview?.let { tv -> loadTxtPreview(tv, f) }
            }

            // Recycled views are reset for every row: check box visibility, tick state and
            // background.
            h.box.visibility = if (selecting) View.VISIBLE else View.GONE
            h.box.isChecked = f in checked
            // The highlight is applied only in selection mode. 0 clears any tint left over from a
            // recycled row.
            h.itemView.setBackgroundColor(if (selecting && f in checked) 0x44FF7A00 else 0)
            // Listeners are set again on each bind so they close over this row's current file.
            h.itemView.setOnClickListener { if (selecting) toggle(f) else open(f) }
            h.itemView.setOnLongClickListener {
                if (selecting) toggle(f) else startSelect(f); true
            }
        }
    }

    private inner class Holder(
        v: View, val img: ImageView?, val name: TextView, val sub: TextView?, val box: CheckBox,
        val icon: TextView? = null,     // PDF：沒有縮圖時顯示的列首圖示
        val preview: TextView? = null,  // TXT：副標底下的開頭預覽
    ) : RecyclerView.ViewHolder(v)
}

/**
 * 「收進我的收藏」選單：收成 PDF、圖片，或兩者都收。
 * 「移動」＝先收進收藏、再把原本的刪掉；「複製」則保留原檔。
 */
fun AppCompatActivity.collectDoc(doc: File, done: (removed: Boolean) -> Unit) {
    // The chosen index drives runCollect: 0 means PDF only, 1 means images only, 2 means both.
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
    busy("加入收藏…", {
        // Builds the summary text off the result: for "both" it joins the PDF part and the image
        // count with "、". The image part uses the count returned by Fav.addDocImages.
        buildList {
            if (what == 0 || what == 2) { Fav.addDocPdf(this@runCollect, doc); add("PDF") }
            if (what == 1 || what == 2) add("${Fav.addDocImages(this@runCollect, doc)} 張圖片")
        }.joinToString("、")
    }) {
        // On failure, the source is kept and done is never called.
        if (it.isFailure) { showError("加入收藏失敗。", it.exceptionOrNull()); return@busy }
        // deleteRecursively removes the document even when it is a directory, and runs only after
        // both adds succeeded.
        if (move) doc.deleteRecursively()
        // "Both" opens the PDF tab, and only the images-only choice opens the image tab.
        val tab = if (what == 1) Fav.Kind.IMAGE else Fav.Kind.PDF
        MaterialAlertDialogBuilder(this)
            .setTitle(if (move) "已移到我的收藏" else "已複製到我的收藏")
            .setMessage("收了 ${it.getOrNull()}。")
            .setNegativeButton("關閉") { _, _ -> done(move) }
            .setPositiveButton("看我的收藏") { _, _ ->
                done(move)
                // done is called before the favourites screen starts. Close, this button and
                // cancel each call done exactly once.
                startActivity(Intent(this, FavActivity::class.java).putExtra("tab", tab.ordinal))
            }
            .setOnCancelListener { done(move) }
            .show()
    }
}

/** 「收進我的收藏」選單選「文字」：把文字收成 TXT。 */
fun AppCompatActivity.collectText(base: String, text: String) {
    // Blank text is rejected before any background work starts.
    if (text.isBlank()) { toast("目前沒有文字可以收藏"); return }
    busy("加入收藏…", { Fav.addText(this, base, text) }) {
        val f = it.getOrNull()
        // A failed Result and a null file from Fav.addText both end up here as an error.
        if (f == null) { showError("加入收藏失敗。", it.exceptionOrNull()); return@busy }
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
