/*
 * Runs ML Kit Chinese text recognition on each image file passed in the intent, one page at a
 * time, then lets the user review the recognized lines next to the image. Each page keeps its
 * native ML Kit lines and its per-block glyph geometry, so a change to the shared writing
 * direction can re-lay out every page without recognizing again. The current page's line list
 * feeds both the box overlay and the RecyclerView, and the index sel links them. Every edit,
 * delete, drag or manual region insert therefore ends with syncBoxes and an adapter refresh. The
 * region and delete menu actions only appear once step has processed every file and finished runs;
 * allText builds the text that is copied, shared, saved or collected.
 */
package com.quatato.docscan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File

/**
 * 文字辨識：逐頁用 ML Kit 辨識；直向或右→左的版面交給 TextLayout 依字元幾何重排。
 *
 * 互動模型：
 *   • 點圖上的方框 → 選取；  點清單 → 選取；  再點一次同一項 → 改文字；
 *   • 按住 ≡ 拖曳 → 調整行的順序。
 * 版面方向是所有頁共用的；有手動調整時，切換前會先詢問。
 */
class OcrActivity : AppCompatActivity() {

    /** 一行文字；box 為原始像素座標，block 為所屬區段（手動圈選的行從 100000 起算）。 */
    private class Line(var text: String, val box: RectF, val block: Int)

    /**
     * @param imgW  辨識時的原圖寬度，換算方框用
     * @param lines 這一頁目前顯示的行
     * @param nativeLines 橫向（ML Kit 原生）行：橫向由左至右時直接取用
     * @param glyphs 各區段的字元幾何，做直向／右→左重排用
     */
    private class Page(
        val file: File,
        val imgW: Int,
        val lines: MutableList<Line>,
        val nativeLines: MutableList<Line> = mutableListOf(),
        val glyphs: MutableList<List<TextLayout.Glyph>> = mutableListOf(),
    )

    /**
     * Holds the last chosen vertical and rtl flags, so the next session opens with the same
     * layout.
     */
    private val prefs by lazy { getSharedPreferences("ocr", MODE_PRIVATE) }

    /**
     * Read once in onCreate from the "files" extra. step appends one Page per file, even for
     * unreadable ones, so index i here matches pages[i].
     */
    private lateinit var files: List<File>
    private val pages = mutableListOf<Page>()
    /**
     * getLines reads through this index, so changing it without refreshing the adapter would leave
     * the list showing rows from another page.
     */
    private var cur = 0

    /** 目前選中的 lines 索引；圖與清單共用，-1 沒選。 */
    private var sel = -1
    /** 顯示畫面／原始像素寬 */
    private var scale = 1f
    /** 手動新增行的計數；其 block 為 100000 加上此數 */
    private var manualCount = 0

    /** 目前版面方向；存在偏好設定裡 */
    private var vertical = false
    /**
     * dirLabels presents this as column order when vertical is set, and as reading order within a
     * line otherwise.
     */
    private var rtl = false

    /** 辨識行被修改、刪除或調整過順序；切換方向前據此詢問 */
    private var dirty = false

    /**
     * Stays null when creation fails in onCreate; step and addRegion return early on null, and
     * onDestroy closes it.
     */
    private var recognizer: TextRecognizer? = null

    private lateinit var zoom: ZoomImageView
    private lateinit var list: RecyclerView
    private lateinit var status: TextView
    private lateinit var busyRow: View
    private lateinit var pageNo: TextView
    /**
     * Assigned only in finished, so setDrawMode before that point changes no title.
     */
    private var addItem: MenuItem? = null

    /**
     * Launched from btnTxt with a suggested file name. A cancelled picker delivers null and
     * nothing is written.
     */
    private val createTxt = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { out ->
        if (out != null) {
            // Line endings are converted to CRLF, so "a\nb" is saved as "a\r\nb".
            val text = allText().replace("\n", "\r\n")
            // Mode "wt" truncates an existing document before writing. The outcome of the write
            // arrives as a Result and is folded into either a saved message or an error.
            busy("儲存中…", { contentResolver.openOutputStream(out, "wt")!!.use { it.write(text.toByteArray()) } }) {
                it.fold(
                    onSuccess = { showSaved("文字檔已儲存到", out, "text/plain") },
                    onFailure = { e -> showError("文字檔儲存失敗。", e) },
                )
            }
        }
    }

    /**
     * setDrawMode restores this hint when drawing mode is turned off.
     */
    private val normalHint = "點框或文字可互相定位；再點一次文字可修改；按住 ≡ 上下拖可調整順序"

    /**
     * Reads the file list, wires the buttons, loads the direction before dirLabels, creates the
     * recognizer, and only then starts the page chain with step(0).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        files = intent.getStringArrayListExtra("files").orEmpty().map { File(it) }
        setContentView(R.layout.activity_ocr)
        applyInsets(findViewById(R.id.root))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        zoom = findViewById(R.id.zoom)
        list = findViewById(R.id.lines)
        status = findViewById(R.id.status)
        busyRow = findViewById(R.id.busy)
        pageNo = findViewById(R.id.pageNo)

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = Adapter()
        // dragger is a property initialized during construction, so it already exists here.
        dragger.attachToRecyclerView(list)

        // Box indices equal line indices because syncBoxes passes boxes in the same order as the
        // lines.
        zoom.onBoxTap = { i -> select(i); list.smoothScrollToPosition(i) }

        findViewById<View>(R.id.btnPrev).setOnClickListener { if (cur > 0) show(cur - 1) }
        findViewById<View>(R.id.btnNext).setOnClickListener { if (cur < pages.size - 1) show(cur + 1) }

        findViewById<View>(R.id.btnCopy).setOnClickListener {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("辨識文字", allText()))
            toast("已複製")
        }
        findViewById<View>(R.id.btnShare).setOnClickListener {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, allText()), "分享文字"))
        }
        findViewById<View>(R.id.btnFav).setOnClickListener {
            // The base name comes from the first file; with no files it falls back to a fixed
            // title.
            val name = files.firstOrNull()?.let { Store.baseNameFor(it) } ?: "辨識文字"
            collectText(name, allText())
        }
        findViewById<View>(R.id.btnTxt).setOnClickListener {
            if (allText().isEmpty()) { toast("目前沒有文字可以儲存"); return@setOnClickListener }
            createTxt.launch((files.firstOrNull()?.let { Store.baseNameFor(it) } ?: "辨識文字") + ".txt")
        }

        // 上次用的方向版面直接沿用；按鈕上的文字隨時告訴使用者現在是哪種（不靠顏色辨識）。
        vertical = prefs.getBoolean("vertical", false)
        rtl = prefs.getBoolean("rtl", false)
        // Each button flips one flag and keeps the other. changeDir may ask for confirmation
        // before anything is re-laid out.
        findViewById<View>(R.id.btnWriting).setOnClickListener { changeDir(!vertical, rtl) }
        findViewById<View>(R.id.btnOrder).setOnClickListener { changeDir(vertical, !rtl) }
        dirLabels()

        // Any Throwable from creation is caught. Returning here skips step, so no page is
        // recognized and finished never adds the menu items.
        try {
            recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        } catch (e: Throwable) {
            busyRow.visibility = View.GONE
            showError("文字辨識引擎無法啟動。", e); return
        }
        step(0)
    }

    /**
     * Falls back to a fresh empty list when no page exists yet, so callers can index it without a
     * null check; changes to that list are not kept.
     */
    private fun getLines(): MutableList<Line> = pages.getOrNull(cur)?.lines ?: mutableListOf()

    /** 逐頁辨識；全部頁都跑完才進入 finished()。 */
    private fun step(i: Int) {
        // Stops the chain when a callback arrives after the activity has been destroyed.
        if (isDestroyed) return
        if (i >= files.size) { finished(); return }
        status.text = "辨識中… ${i + 1} / ${files.size}"
        val file = files[i]
        // An unreadable file still gets a Page, with imgW 1 and no lines, so page indices stay
        // aligned with files and the remaining files are still processed.
        val image = try {
            InputImage.fromFilePath(this, Uri.fromFile(file))
        } catch (e: Exception) {
            // 讀不到就記一頁空的，不讓後面的頁陪葬
            pages += Page(file, 1, mutableListOf())
            step(i + 1); return
        }
        val rec = recognizer ?: return
        // The Page is appended before the asynchronous call, so pages keep file order. Its lines
        // are filled in later by the success listener.
        val page = Page(file, image.width, mutableListOf()).also { pages += it }
        // The next page starts only from the complete listener, which fires after either success
        // or failure, so pages are recognized strictly one after another.
        rec.process(image)
            .addOnSuccessListener { result ->
                for ((blockIdx, block) in result.textBlocks.withIndex()) {
                    for (line in block.lines) {
                        // Lines without a bounding box are skipped, and blank text is dropped. The
                        // block index becomes the Line's block, which allText later uses to insert
                        // blank lines between blocks.
                        val lb = line.boundingBox ?: continue
                        if (line.text.isNotBlank()) page.nativeLines += Line(line.text, RectF(lb), blockIdx)
                    }
                }
                // glyphs holds one list per text block, in the same order as the blocks in the
                // result.
                page.glyphs += glyphsOf(result)
                // The layout uses whatever vertical and rtl values are in effect when this page
                // finishes recognition.
                page.lines += layout(page)
            }
            .addOnFailureListener { e ->
                // 整頁辨識失敗要說出來，不能讓使用者以為真的沒字
                showError("第 ${i + 1} 頁辨識失敗。", e)
            }
            .addOnCompleteListener { step(i + 1) }
    }

    /**
     * Returns one glyph list per text block, so an empty block still yields an empty list and
     * indices stay aligned with textBlocks. An element whose symbols all lack a box or text
     * becomes a single glyph that carries the whole element text and box.
     */
    private fun glyphsOf(r: Text): List<MutableList<TextLayout.Glyph>> =
        r.textBlocks.map { b ->
            val col = mutableListOf<TextLayout.Glyph>()
            for (ln in b.lines) for (el in ln.elements) {
                // 優先用字級；引擎沒切出字元時退到詞級，至少輪廓跟著字跑
                val syms = el.symbols.filter { it.boundingBox != null && it.text.isNotBlank() }
                if (syms.isNotEmpty()) {
                    for (s in syms) {
                        // The filter above kept only symbols with a non-null box, so the assertion
                        // holds.
                        val sb = s.boundingBox!!
                        col += TextLayout.Glyph(s.text, sb.left.toFloat(), sb.top.toFloat(), sb.right.toFloat(), sb.bottom.toFloat())
                    }
                } else {
                    val eb = el.boundingBox ?: continue
                    if (el.text.isNotBlank()) col += TextLayout.Glyph(el.text, eb.left.toFloat(), eb.top.toFloat(), eb.right.toFloat(), eb.bottom.toFloat())
                }
            }
            col
        }

    /** 橫向原生：直接用 ML Kit；直向或右→左才重排。 */
    private fun layout(page: Page): List<Line> {
        // The native lines are copied into new Line objects, so edits to page.lines never alter
        // nativeLines. A later re-layout therefore starts again from the recognized text.
        if (!vertical && !rtl) return page.nativeLines.map { Line(it.text, RectF(it.box), it.block) }
        // TextLayout.arrange results carry text, l, t, r, b and block, and these are mapped
        // straight into Line objects.
        return TextLayout.arrange(page.glyphs, vertical, rtl).map { Line(it.text, RectF(it.l, it.t, it.r, it.b), it.block) }
    }

    /** 按鈕文字即方向狀態，不靠顏色辨識。 */
    private fun dirLabels() {
        findViewById<TextView>(R.id.btnWriting).text = if (vertical) "⇅ 直向書寫" else "⇆ 橫向書寫"
        val ord = findViewById<TextView>(R.id.btnOrder)
        ord.text = if (vertical) (if (rtl) "欄：從右至左 ←" else "欄：從左至右 →")
        else (if (rtl) "← 從右至左" else "從左至右 →")
    }

    /** 實際換方向：重排所有頁、方框與清單整批更新。 */
    private fun applyDir(v: Boolean, r: Boolean) {
        // The flags are saved with apply before re-layout, so the choice persists even if the user
        // leaves right away.
        vertical = v; rtl = r
        prefs.edit().putBoolean("vertical", v).putBoolean("rtl", r).apply()
        dirLabels()
        for (p in pages) {
            // 方向重排不動手動行；自動行整批換成新方向的幾何
            val manual = p.lines.filter { it.block >= 100000 }
            p.lines.clear()
            p.lines += layout(p)
            p.lines += manual
        }
        // dirty is cleared because every recognized line now matches the fresh layout.
        dirty = false
        sel = -1
        syncBoxes()
        list.adapter?.notifyDataSetChanged()
        list.scrollToPosition(0)
        toast(if (v) (if (r) "直向書寫，欄從右至左" else "直向書寫，欄從左至右")
        else (if (r) "橫向書寫，從右至左" else "橫向書寫，從左至右"))
    }

    /** 全域方向是全部頁共用的設定，手動調整過再切換會吃掉使用者的調整 → 先問。 */
    private fun changeDir(v: Boolean, r: Boolean) {
        // insertManual never sets dirty, so adding regions alone switches direction without
        // asking.
        if (!dirty) { applyDir(v, r); return }
        MaterialAlertDialogBuilder(this)
            .setTitle("重新排列文字？")
            .setMessage("切換方向會照新的方向重新排列，你剛才修改的文字、刪除的行和調整的順序都會還原（手動圈選的範圍會保留）。")
            .setNegativeButton("取消", null)
            .setPositiveButton("重新排列") { _, _ -> applyDir(v, r) }
            .show()
    }

    /** 進入圈選模式：之後在圖上拖出來的範圍就是要再辨識的區域。 */
    private fun setDrawMode(on: Boolean) {
        zoom.drawMode = on
        addItem?.title = if (on) "取消圈選" else "新增範圍"
        findViewById<TextView>(R.id.hint).text = if (on)
            "用一根手指在圖上拖出要辨識的範圍；兩指可縮放、移動畫面" else normalHint
    }

    /** 刪除目前選取的一項（不用先點兩下文字）。 */
    private fun deleteSelected() {
        val lines = getLines()
        // Nothing happens beyond a toast when sel is -1 or out of range, for example right after a
        // page change.
        if (sel !in lines.indices) { toast("請先點選要刪除的框或文字"); return }
        dirty = true
        lines.removeAt(sel)
        sel = -1
        syncBoxes()
        list.adapter?.notifyDataSetChanged()
    }

    /**
     * 圈選的範圍只送去辨識「那一小塊」：從原檔以區域解碼取出，
     * 再把太小的裁圖放大後交給 ML Kit。
     */
    private fun addRegion(r: RectF) {
        setDrawMode(false)
        val page = pages.getOrNull(cur) ?: return
        val rec = recognizer ?: return
        // Dividing by scale reverses the multiplication in syncBoxes. With scale 0.5, a drawn left
        // edge of 100 becomes 200 original pixels.
        val a = RectF(r.left / scale, r.top / scale, r.right / scale, r.bottom / scale)
        busy("辨識圈選範圍…", {
            // The decoder reads only the chosen rectangle from the file. It is recycled in finally
            // even when decoding throws.
            val region = BitmapRegionDecoder.newInstance(page.file.path, false)
            try {
                // Left and top are clamped to 0..size-1 and right and bottom to 1..size, so the
                // rectangle always lies inside the image.
                val rect = Rect(
                    a.left.toInt().coerceIn(0, region.width - 1), a.top.toInt().coerceIn(0, region.height - 1),
                    a.right.toInt().coerceIn(1, region.width), a.bottom.toInt().coerceIn(1, region.height))
                var bmp = region.decodeRegion(rect, null)
                val short = minOf(bmp.width, bmp.height)
                // A crop whose short side is under 240 px is enlarged by at most 3×. For example,
                // 100×400 gives f = min(3, 2.4) = 2.4, so 240×960, while 50×60 gives f = 3, so
                // 150×180.
                if (short < 240) {
                    val f = minOf(3f, 240f / short)
                    val big = Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt(), (bmp.height * f).toInt(), true)
                    // createScaledBitmap can return the same instance, so the source is recycled
                    // only when a new bitmap was made.
                    if (big != bmp) bmp.recycle()
                    bmp = big
                }
                bmp
            } finally { region.recycle() }
        }) { result ->
            val bmp = result.getOrNull() ?: return@busy showError("無法讀取圈選範圍。", result.exceptionOrNull())
            rec.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener { recResult ->
                    val text = if (!vertical && !rtl) {
                        // 橫向：逐行換行；範圍又高又窄時各行直接接起來
                        val parts = recResult.textBlocks.flatMap { it.lines }
                            .map { it.text.trim() }.filter { it.isNotEmpty() }
                        // tall uses the original-pixel box. A region 100 wide and 200 tall counts
                        // as tall, so its lines are joined with no line breaks.
                        val tall = a.height() > a.width() * 1.8f
                        parts.joinToString(if (tall) "" else "\n")
                    } else {
                        // Glyph coordinates here belong to the scaled crop and only decide the
                        // order; the inserted line keeps the box a.
                        TextLayout.arrange(glyphsOf(recResult), vertical, rtl).joinToString("\n") { it.text }
                    }
                    // a is in original pixels, so syncBoxes scales it exactly like recognized
                    // lines. If the page was turned meanwhile, the one it was drawn on comes back
                    // first.
                    if (pages.getOrNull(cur) !== page) show(pages.indexOf(page))
                    insertManual(a, text)
                }
                .addOnFailureListener { e -> showError("圈選範圍辨識失敗。", e) }
                .addOnCompleteListener { bmp.recycle() }
        }
    }

    /** 手動行接在目前選取（或清單最後）之後，順序整批沿用、不重排。 */
    private fun insertManual(box: RectF, text: String) {
        val lines = getLines()
        val pos = if (sel in lines.indices) sel + 1 else lines.size
        // The counter is incremented before use, so the first manual block is 100001. Each manual
        // line gets its own block, so allText separates it from its neighbours with a blank line.
        manualCount++
        // 空白框也要吐得出東西：使用者才有地方點下去手動補字
        lines.add(pos, Line(text.ifEmpty { "（請輸入文字）" }, box, 100000 + manualCount))
        sel = pos
        syncBoxes()
        list.adapter?.notifyDataSetChanged()
        list.scrollToPosition(pos)
        // An empty result opens the editor right away on the new line.
        if (text.isEmpty()) { toast("這個範圍沒有辨識到文字，請手動輸入"); edit(pos) }
    }

    /**
     * Runs once after the last file: adds the two menu items, hooks region drawing, reveals the
     * direction and hint rows, and shows page 0 when there is one.
     */
    private fun finished() {
        findViewById<MaterialToolbar>(R.id.toolbar).menu.add("新增範圍").also {
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            it.setOnMenuItemClickListener { setDrawMode(!zoom.drawMode); true }
        }.also { addItem = it }
        findViewById<MaterialToolbar>(R.id.toolbar).menu.add("刪除選取").also {
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            it.setOnMenuItemClickListener { deleteSelected(); true }
        }
        zoom.onRegion = { addRegion(it) }

        busyRow.visibility = View.GONE
        findViewById<View>(R.id.dirRow).visibility = View.VISIBLE
        findViewById<View>(R.id.hintRow).visibility = View.VISIBLE
        // Page navigation appears only when there is more than one page.
        if (pages.size > 1) findViewById<View>(R.id.nav).visibility = View.VISIBLE
        if (pages.none { it.lines.isNotEmpty() }) toast("沒有辨識到文字")
        if (pages.isNotEmpty()) show(0)
    }

    private fun show(p: Int) {
        if (zoom.drawMode) setDrawMode(false)   // 不把圈選模式帶到下一頁
        cur = p
        sel = -1
        pageNo.text = "${p + 1} / ${pages.size}"
        val page = pages[p]
        list.adapter?.notifyDataSetChanged()
        list.scrollToPosition(0)
        // The old boxes are cleared at once, so the previous page's boxes never sit over the new
        // page while it decodes.
        zoom.boxes = emptyList(); zoom.selected = -1
        // 解碼在背景做
        thumbs.execute {
            // A failed decode yields null, which gives no bitmap and a scale of 1.
            val b = runCatching { decodeSampled(page.file, 2600) }.getOrNull()
            runOnUiThread {
                // 使用者可能在解碼期間翻頁或離開；只接受「還是現在這頁」的結果
                if (isDestroyed || cur != p) return@runOnUiThread
                zoom.bitmap = b
                // 換算係數＝解碼後的寬 / 辨識時的原圖寬
                scale = if (b != null && page.imgW > 0) b.width.toFloat() / page.imgW else 1f
                syncBoxes()
            }
        }
    }

    /** 行 box 一律為原始像素座標（辨識結果與手動圈選皆然）、顯示前乘上換算係數即可。 */
    private fun syncBoxes() {
        zoom.boxes = getLines().map { RectF(it.box.left * scale, it.box.top * scale, it.box.right * scale, it.box.bottom * scale) }
        zoom.selected = sel
    }

    /** 點選一項：框切選取、畫面移到該框、清單重畫選取色。 */
    private fun select(i: Int) {
        sel = i
        zoom.selected = i
        // focusOn receives the same index as the boxes passed by syncBoxes.
        zoom.focusOn(i)
        list.adapter?.notifyDataSetChanged()
    }

    /**
     * Captures both the index and the Line. Confirming with empty or blank text deletes the line
     * instead of saving it.
     */
    private fun edit(i: Int) {
        val line = getLines().getOrNull(i) ?: return
        val edit = EditText(this)
        // The placeholder is shown as a hint, so the user starts typing into an empty field.
        if (line.text == "（請輸入文字）") edit.hint = line.text else edit.setText(line.text)
        edit.setSelection(edit.text.length)
        val pad = (20 * resources.displayMetrics.density).toInt()
        MaterialAlertDialogBuilder(this)
            .setTitle("修改文字")
            .setView(FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(edit) })
            .setNegativeButton("取消", null)
            .setNeutralButton("刪除這行") { _, _ -> removeLine(i) }
            .setPositiveButton("確定") { _, _ ->
                val t = edit.text.toString().trim()
                if (t.isEmpty()) removeLine(i)
                else if (t != line.text) {
                    // 改手動新增的行不算調整；只有改到辨識行，切換方向前才要詢問
                    if (line.block < 100000) dirty = true
                    line.text = t; list.adapter?.notifyItemChanged(i)
                }
            }
            .show()
    }

    /**
     * Sets dirty for any line, manual or recognized, and clears the selection because indices
     * shift.
     */
    private fun removeLine(i: Int) {
        dirty = true
        getLines().removeAt(i); sel = -1; syncBoxes(); list.adapter?.notifyDataSetChanged()
    }

    /**
     * 上下拖移行序：按下 ≡ 手柄即開始拖曳。
     * onMove 即時搬動，放開時依原本選取的行找回選取位置、整批重畫。
     */
    private val dragger = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        // Indices change during onMove, so the selected Line object itself is kept and looked up
        // again when the drag ends.
        private var selLine: Line? = null
        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, tgt: RecyclerView.ViewHolder): Boolean {
            // A negative position means the holder is not currently bound, so the move is refused.
            val f = vh.bindingAdapterPosition; val t = tgt.bindingAdapterPosition
            if (f < 0 || t < 0) return false
            val lines = getLines()
            dirty = true
            // Remove followed by insert matches notifyItemMoved. Moving 1 to 3 in [A,B,C,D] gives
            // [A,C,D,B].
            lines.add(t, lines.removeAt(f))
            rv.adapter?.notifyItemMoved(f, t)
            return true
        }
        override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, state: Int) {
            super.onSelectedChanged(vh, state)
            if (state == ItemTouchHelper.ACTION_STATE_DRAG) {
                selLine = getLines().getOrNull(sel)
                vh?.itemView?.alpha = 0.7f
            }
        }
        override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
            super.clearView(rv, vh)
            vh.itemView.alpha = 1f
            // Line does not override equals, so indexOf finds this exact object at its new
            // position.
            sel = selLine?.let { getLines().indexOf(it) } ?: -1
            selLine = null
            syncBoxes()
            // post defers the full rebind until after clearView has returned.
            rv.post { rv.adapter?.notifyDataSetChanged() }
        }
        // The swipe directions are 0, so this is never triggered.
        override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {}
    })

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        private val d = resources.displayMetrics.density
        override fun onCreateViewHolder(p: ViewGroup, t: Int): Holder {
            val tv = TextView(p.context).apply {
                // The text takes all remaining width, and the grip keeps a fixed 52 dp.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setPadding((20 * d).toInt(), (11 * d).toInt(), (4 * d).toInt(), (11 * d).toInt())
                textSize = 18f; setLineSpacing(0f, 1.2f)
            }
            // 拖曳手柄
            val grip = TextView(p.context).apply {
                layoutParams = LinearLayout.LayoutParams((52 * d).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
                gravity = Gravity.CENTER; text = "≡"; textSize = 24f; alpha = 0.55f
                contentDescription = "拖曳排序"
            }
            val row = LinearLayout(p.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); orientation = LinearLayout.HORIZONTAL
                minimumHeight = (48 * d).toInt(); addView(tv); addView(grip)
            }
            return Holder(row, tv, grip)
        }
        override fun getItemCount() = getLines().size
        override fun onBindViewHolder(h: Holder, i: Int) {
            h.tv.text = getLines()[i].text
            // Rows take their highlight from sel each time they are bound, which is why select
            // triggers a full rebind.
            h.row.setBackgroundColor(if (i == sel) 0x44FF7A00 else 0)
            h.row.setOnClickListener {
                val pos = h.bindingAdapterPosition; if (pos < 0) return@setOnClickListener
                // 再點一次已選取的項目 = 修改文字（跟圖上點同一個框一致）
                if (pos == sel) edit(pos) else select(pos)
            }
            // Returning false leaves the event unconsumed after startDrag has been called.
            h.grip.setOnTouchListener { _, ev -> if (ev.actionMasked == MotionEvent.ACTION_DOWN) dragger.startDrag(h); false }
        }
    }

    private inner class Holder(val row: View, val tv: TextView, val grip: TextView) : RecyclerView.ViewHolder(row)

    /**
     * Within a page, a blank line is inserted whenever block changes. For blocks 0, 0, 1 with
     * texts a, b, c, the result is "a\nb\n\nc\n". A page heading is added only when there are
     * several pages, and the final trim drops trailing newlines.
     */
    private fun allText(): String {
        val sb = StringBuilder()
        for ((pi, p) in pages.withIndex()) {
            if (pages.size > 1) sb.append("── 第 ${pi + 1} 頁 ──\n")
            var last = -1
            for (ln in p.lines) {
                if (last != -1 && ln.block != last) sb.append('\n')
                sb.append(ln.text).append('\n'); last = ln.block
            }
            sb.append('\n')
        }
        return sb.toString().trim()
    }

    /**
     * Releases the recognizer, which stays null if creation failed.
     */
    override fun onDestroy() { super.onDestroy(); recognizer?.close() }
}
