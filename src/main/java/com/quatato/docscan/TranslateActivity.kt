/*
 * Turns foreign text into Traditional Chinese using on-device ML Kit, either from a photo or from
 * a "text" extra. A photo (from the camera, the picker or an "image" path) is decoded, run through
 * text recognition, and split into one numbered Item per text block, with boxes drawn on a saved
 * copy of the image. Passed-in text becomes one Item per non-blank line. Both paths pick a source
 * code in decideLang, store items and lang through showItems, and then translateAll either
 * converts Chinese with S2T or checks the language models before runTranslate fills each Item's
 * dst. All background work runs in order on one worker thread, and every result returns through
 * ui, which drops it once seq has moved on or the activity is destroyed.
 */
package com.quatato.docscan

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Tasks
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 把外文翻成繁體中文。輸入可以是拍照／相簿選的照片（ML Kit 在手機上辨識文字），
 * 或 Intent 帶進來的整段文字。翻譯用 ML Kit Translate 的語言包在手機上完成；原文是中文時直接轉成繁體。
 */
class TranslateActivity : AppCompatActivity() {

    /**
     * The shown code keeps one key here, "src", so the last chosen source language survives
     * restarts and is read again by every new run.
     */
    private val prefs by lazy { getSharedPreferences("translate", MODE_PRIVATE) }
    /** 這次辨識用的原文語言設定：自動判斷／英／日／韓／越南 */
    private var choice: String
        get() = prefs.getString("src", "auto") ?: "auto"
        set(v) { prefs.edit().putString("src", v).apply() }

    /**
     * These views are bound in onCreate before any listener or background task can touch them;
     * later writes happen on the main thread, either directly or via ui.
     */
    private lateinit var status: TextView
    private lateinit var photo: ImageView
    private lateinit var list: RecyclerView
    private lateinit var btnLang: MaterialButton

    /**
     * Because there is one thread, OCR, language ID, model checks, translation and cleanup never
     * overlap, and each task starts only after the one queued before it ends.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The list is replaced whole rather than edited in place, and the adapter reads it directly.
     * Each Item's dst and failed fields are still written from the worker thread while the list is
     * shown.
     */
    private var items: List<Item> = emptyList()
    private var lang: String? = null      // MLKit 語言碼（翻譯來源）
    private var translator: Translator? = null   // 目前的翻譯器（關閉畫面時 close）
    /**
     * onBindViewHolder reads this to choose between a "…" placeholder and an empty line for rows
     * that are not yet translated.
     */
    private var running = false           // 辨識／翻譯進行中
    /**
     * Keys are "latin", "ja", "ko" and "zh", as passed by recognize; rec creates each recognizer
     * once under a lock.
     */
    private val recs = HashMap<String, TextRecognizer>()   // 各語言辨識器重用（每次用完不 close、關閉時再清）
    /**
     * For example, if photo A starts with my = 1 and photo B is then picked, seq becomes 2, and
     * every ui(1) callback from A's run is ignored.
     */
    private var seq = 0                   // 每次重新來一輪就 ++，舊任務收到回來的結果丟掉不用
    /**
     * This is null until the first input arrives, so changing the language before any input only
     * saves the new choice.
     */
    private var redo: (() -> Unit)? = null  // 改語言後重跑用（fromImage 登記照片版、fromText 登記整段文字版）

    // 自動判斷拉丁字母原文是哪種語言；shot 是相機拍下的照片，marked 是畫上標記的圖
    private val langId by lazy {
        // Results below the 0.4 confidence threshold come back as "und", which decideLang turns
        // into English.
        LanguageIdentification.getClient(
            LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.4f).build())
    }
    /**
     * Both files sit under cacheDir/share; shot is the file the camera writes to through
     * FileProvider, and marked is overwritten after each recognized photo.
     */
    private val shot by lazy { File(cacheDir, "share/trans_shot.jpg") }
    private val marked by lazy { File(cacheDir, "share/trans_view.jpg") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_translate)
        applyInsets(findViewById(R.id.root))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        status = findViewById(R.id.status)
        photo = findViewById(R.id.photo)
        list = findViewById(R.id.list)
        btnLang = findViewById(R.id.btnLang)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = Adapter()

        findViewById<View>(R.id.btnShot).setOnClickListener { shoot() }
        findViewById<View>(R.id.btnPick).setOnClickListener {
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        btnLang.setOnClickListener { chooseLang() }
        photo.setOnClickListener {
            // This opens the most recently saved annotated image in PageActivity, flagged with
            // "fromTranslate"; a tap does nothing until that file exists.
            if (marked.exists()) startActivity(Intent(this, PageActivity::class.java)
                .putStringArrayListExtra("files", arrayListOf(marked.path))
                .putExtra("fromTranslate", true))
        }

        showLang()
        // The overflow items are added here; showLangOnlyButton may add one more item, shown as a
        // toolbar action, afterwards.
        buildMenu(findViewById(R.id.toolbar))

        val text = intent.getStringExtra("text")
        val img = intent.getStringExtra("image")
        // If both extras are present, "text" wins over "image".
        when {
            // 帶整段文字進來：不用拍照，只留選原文語言的按鈕
            text != null -> {
                findViewById<View>(R.id.actions).visibility = View.GONE
                showLangOnlyButton()
                fromText(text)
            }
            // 直接給圖檔路徑
            img != null -> fromImage { decode(ImageDecoder.createSource(File(img))) }
            else -> {
                status.text = HELLO
                // Checking savedInstanceState keeps a recreated activity, for example after
                // rotation, from opening the camera a second time.
                if (savedInstanceState == null && intent.getBooleanExtra("shoot", false)) shoot()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once seq is bumped, every pending ui block fails its my == seq check, and the
        // runTranslate loop stops at its next seq check.
        seq++   // 丟棄未回來的結果，免得畫面已經關了還去動它
        work.execute {   // 在背景執行緒關閉翻譯器和辨識器
            runCatching { translator?.close() }
            for (r in recs.values) runCatching { r.close() }
            runCatching { langId.close() }
        }
        work.shutdown()
    }

    /** 丟回主執行緒、且這輪沒被取代、Activity 還活著才執行。 */
    private fun ui(my: Int, block: () -> Unit) = runOnUiThread {
        // Both checks run on the main thread, where seq changes, so a stale round can never paint
        // over a newer one.
        if (my == seq && !isDestroyed) block()
    }

    /**
     * Only the flag and the status text change here; callers must notify the adapter themselves so
     * that placeholders redraw.
     */
    private fun setRunning(on: Boolean, msg: String) {
        running = on
        status.text = msg
    }

    private fun showLang() {
        btnLang.text = "原文：" + if (choice == "auto") "自動" else Tr.langName(choice)
    }

    // 只帶文字進來時，在工具列放一顆選原文語言的按鈕
    private fun showLangOnlyButton() {
        val item = findViewById<MaterialToolbar>(R.id.toolbar).menu.add("原文語言")
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)   // 直接顯示在工具列
        item.setOnMenuItemClickListener { chooseLang(); true }
    }

    private fun chooseLang() {
        // codes and names are matched by index; maxOf(..., 0) selects "auto" when the stored value
        // is not in codes (indexOf returns -1).
        val codes = arrayOf("auto", "en", "ja", "ko", "vi")
        val names = arrayOf("自動判斷（英、日、韓、越、法、德、西、印尼…）", "英文", "日文", "韓文", "越南文")
        MaterialAlertDialogBuilder(this)
            .setTitle("原文是哪種語言？")
            .setSingleChoiceItems(names, maxOf(codes.indexOf(choice), 0)) { d, i ->
                d.dismiss()
                // Picking the current language again only closes the dialog; picking a new one
                // saves it and reruns the last input.
                if (codes[i] != choice) { choice = codes[i]; showLang(); redo?.invoke() }
            }.show()
    }

    // ---------------- 輸入：拍照 ----------------

    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && shot.length() > 0) fromImage { decode(ImageDecoder.createSource(shot)) }
    }

    private fun shoot() {
        // When LicHook.allow returns false, the camera is not opened.
        if (!LicHook.allow(this)) return
        shot.parentFile?.mkdirs()
        // Deleting the old file first means the takePhoto callback's length() > 0 check passes
        // only if the camera actually wrote a new photo.
        shot.delete()
        // The authority "$packageName.files" must match the FileProvider declared for the app, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", shot)
        try {
            takePhoto.launch(uri)
        } catch (e: ActivityNotFoundException) {
            toast("手機上找不到相機 App，請改用「相簿」")
        }
    }

    /**
     * The picker returns null when the user backs out, and then nothing happens.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) fromImage { decode(ImageDecoder.createSource(contentResolver, uri)) }
    }

    /** 解碼成軟體點陣圖，長邊縮到不超過 [MAX_SIDE] 像素。 */
    private fun decode(src: ImageDecoder.Source): Bitmap =
        ImageDecoder.decodeBitmap(src) { imageDecoder, info, _ ->
            imageDecoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            // For example, a 4000×3000 image gives side 4000 and s = 0.6, so the target is
            // 2400×1800. Images at or under 2400 on the long side keep their size, and
            // coerceAtLeast(1) stops a very thin image from shrinking to zero.
            val side = maxOf(info.size.width, info.size.height)
            if (side > MAX_SIDE) {
                val s = MAX_SIDE / side.toFloat()
                imageDecoder.setTargetSize((info.size.width * s).toInt().coerceAtLeast(1),
                    (info.size.height * s).toInt().coerceAtLeast(1))
            }
        }

    /** 照片 → 辨識 → 翻譯。[load] 在背景執行緒把照片縮成不大的點陣圖。 */
    private fun fromImage(load: () -> Bitmap) {
        // The closure keeps load itself rather than a bitmap, so a language change decodes the
        // source again from scratch.
        redo = { fromImage(load) }
        val my = ++seq
        // choice is copied once so that a later language change cannot mix settings within this
        // run.
        val ch = choice
        items = emptyList()
        list.adapter?.notifyDataSetChanged()
        setRunning(true, "讀取照片…")
        work.execute {
            // Both values are set inside the try block, and its catch returns, so they are always
            // assigned before the second try reads them.
            val raw: Triple<Tr.Script, Text, List<Item>>
            val annotated: Bitmap
            try {
                val bmp = load()
                // The undecorated photo appears while OCR is still running; it is swapped for the
                // annotated one later.
                ui(my) {
                    photo.setImageBitmap(bmp)
                    photo.visibility = View.VISIBLE
                    status.text = "辨識文字中…"
                }
                val (script, ocr) = recognize(bmp, ch)
                val japOrZh = script == Tr.Script.JA || script == Tr.Script.ZH
                val boxed = ArrayList<Pair<String, Rect?>>()
                for (b in ocr.textBlocks) {
                    // Blocks whose joined text has no letter character, for example "12.5%", are
                    // dropped. Ideographs, kana and hangul count as letters, so CJK blocks are
                    // kept.
                    val t = Tr.joinLines(b.lines.map { it.text }, japOrZh)
                    if (t.any { it.isLetter() }) boxed.add(t to b.boundingBox)
                }
                // Numbers are assigned after filtering, so they run from 1 to n with no gaps and
                // match the labels annotate draws.
                val found = boxed.mapIndexed { i, (t, box) -> Item(i + 1, t, box) }
                raw = Triple(script, ocr, found)
                annotated = annotate(bmp, found)   // 畫好標記圖並存檔（點照片時開這張）
                // A failure to save the annotated image is ignored, so the photo tap simply finds
                // no new file.
                runCatching { marked.parentFile?.mkdirs(); FileOutputStream(marked).use { annotated.compress(Bitmap.CompressFormat.JPEG, 88, it) } }
            } catch (e: Exception) {
                ui(my) { setRunning(false, ""); showError("無法辨識這張照片。", e) }
                return@execute
            }
            try {
                // decideLang can block on language identification, which is why it runs here in
                // its own try block.
                val lg = decideLang(ch, raw.first, raw.second.text)
                ui(my) {
                    photo.setImageBitmap(annotated)
                    showItems(raw.third, lg)
                }
            } catch (e: Exception) {
                ui(my) { setRunning(false, ""); showError("無法辨識這張照片。", e) }
            }
        }
    }

    /**
     * getOrPut creates a recognizer only on first use of a key; any key not listed, such as
     * "latin", gets the default Latin options.
     */
    private fun rec(k: String): TextRecognizer = synchronized(recs) {
        recs.getOrPut(k) {
            when (k) {
                "zh" -> TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
                "ja" -> TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
                "ko" -> TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
                else -> TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            }
        }
    }

    /** 辨識。有指定語言就只用對應的模型；自動判斷時拉丁、日、韓三個模型都掃，由 [Tr.pickScript] 選文字系統，
     *  判成中文時再用中文模型掃一次。 */
    private fun recognize(bmp: Bitmap, ch: String): Pair<Tr.Script, Text> {
        // The bitmap is passed with rotation 0, exactly as decoded.
        val img = InputImage.fromBitmap(bmp, 0)
        return when (ch) {
            "en", "vi" -> Tr.Script.LATIN to ocr(img, "latin")
            "ja" -> Tr.Script.JA to ocr(img, "ja")
            "ko" -> Tr.Script.KO to ocr(img, "ko")
            else -> {
                // In auto mode all three models run on the same image; a "ZH" verdict from
                // Tr.pickScript adds a fourth pass with the Chinese model, whose output replaces
                // the other three.
                val latin = ocr(img, "latin")
                val ja = ocr(img, "ja")
                val ko = ocr(img, "ko")
                when (Tr.pickScript(Tr.count(latin.text), Tr.count(ja.text), Tr.count(ko.text))) {
                    Tr.Script.LATIN -> Tr.Script.LATIN to latin
                    Tr.Script.JA -> Tr.Script.JA to ja
                    Tr.Script.KO -> Tr.Script.KO to ko
                    Tr.Script.ZH -> Tr.Script.ZH to ocr(img, "zh")
                }
            }
        }
    }

    /**
     * Tasks.await blocks the caller and throws on the main thread, so this must only run on the
     * worker; recognition errors reach the catch blocks in fromImage.
     */
    private fun ocr(img: InputImage, k: String) = Tasks.await(rec(k).process(img))

    /** 在原圖的副本上畫出每段的框和編號。 */
    private fun annotate(src: Bitmap, its: List<Item>): Bitmap {
        // The drawing goes onto a mutable ARGB_8888 copy, so the bitmap already shown in photo is
        // left untouched.
        val bmp = src.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(bmp)
        val unit = maxOf(bmp.width, bmp.height).toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Stroke width and badge radius grow with image size: for a 2400-pixel long side, the
            // stroke is max(3, 6) = 6 and the radius is max(16, 34.3) ≈ 34.3.
            style = Paint.Style.STROKE; strokeWidth = maxOf(3f, unit / 400f); color = 0xFFFF6D00.toInt()
        }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF6D00.toInt() }
        val radius = maxOf(16f, unit / 70f)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = radius * 1.15f; typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        for (it in its) {
            // Items without a box are skipped; passed-in text always produces null boxes.
            val box = it.box ?: continue
            c.drawRect(box, paint)
            // The badge centre is clamped by one radius from each edge, so a box touching the
            // border still gets a fully visible number.
            val x = box.left.toFloat().coerceIn(radius, bmp.width - radius)
            val y = box.top.toFloat().coerceIn(radius, bmp.height - radius)
            c.drawCircle(x, y, radius, fill)
            // Subtracting half of (descent + ascent) moves the baseline so the number is
            // vertically centred on y.
            c.drawText("${it.no}", x, y - (text.descent() + text.ascent()) / 2f, text)
        }
        return bmp
    }

    /** 整段文字 → 按行分段翻譯。 */
    private fun fromText(text: String) {
        redo = { fromText(text) }
        val my = ++seq
        val ch = choice
        // Only the first MAX_TEXT characters go on; the toast tells the user that the rest is
        // dropped.
        if (text.length > MAX_TEXT) toast("文字太長，只翻譯前 $MAX_TEXT 字")
        val body = text.take(MAX_TEXT)
        items = emptyList()
        list.adapter?.notifyDataSetChanged()
        setRunning(true, "判斷語言…")
        work.execute {
            // Lines are trimmed and blank ones removed, so "a\n\n b" becomes two Items numbered 1
            // and 2.
            val its = body.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
                .mapIndexed { i, t -> Item(i + 1, t, null) }
            val lg = decideLang(ch, Tr.scriptOfText(body), body)
            ui(my) { showItems(its, lg) }
        }
    }

    /** 這批字要用哪個 MLKit 語言包翻。拉丁字母先用語言辨識找原文語言；找不到就當英文。 */
    private fun decideLang(ch: String, kind: Tr.Script, text: String): String = when {
        // Only an explicit choice of en, ja, ko or vi skips detection; "auto" falls through to the
        // script and then to language ID.
        ch == "en" || ch == "ja" || ch == "ko" || ch == "vi" -> ch   // 使用者選定的語言直接用
        kind == Tr.Script.JA -> "ja"
        kind == Tr.Script.KO -> "ko"
        kind == Tr.Script.ZH -> "zh"
        else -> {
            // At most 3000 characters are sent to language ID; any failure counts as "und".
            val tag = runCatching { Tasks.await(langId.identifyLanguage(text.take(3000))) }.getOrDefault("und")
            val code = tag.substringBefore('-')
            // For example, "fr" maps to French, while "ja-Latn" (contains "Latn"), "und", or a
            // Chinese, Japanese or Korean tag found in Latin text all become "en". A code that
            // TranslateLanguage does not support returns null and also becomes "en".
            if ("Latn" in tag || code == "und" || code in setOf("zh", "ja", "ko")) "en"
            else TranslateLanguage.fromLanguageTag(code) ?: "en"
        }
    }

    // ---------------- 翻譯 ----------------

    private fun showItems(its: List<Item>, lg: String) {
        // lang is stored here because translateAll, header and the menu all read it instead of
        // taking it as a parameter.
        items = its; lang = lg
        list.adapter?.notifyDataSetChanged()
        if (its.isEmpty()) {
            setRunning(false, "沒有認出文字。\n請靠近一點、對好焦、光線充足再拍一次；或按「原文」選對語言。")
        } else {
            translateAll()
        }
    }

    /** 把整批重新翻一次（顯示結果後／按「重新翻譯」時）。 */
    private fun translateAll() {
        // Nothing happens before the first showItems or when the list is empty.
        val lg = lang ?: return
        val its = items
        if (its.isEmpty()) return
        val my = seq
        // Results are cleared first so that a re-translate redraws each row as pending instead of
        // showing stale text.
        its.forEach { it.dst = null; it.failed = false }
        list.adapter?.notifyDataSetChanged()

        // 原文是中文：不用語言包，直接轉成繁體。
        if (lg == "zh") {
            setRunning(true, "轉成繁體…")
            work.execute {
                // The zh branch needs no translation model; each Item's dst is simply set to S2T's
                // conversion of its source text.
                val s2t = S2T.get(this)
                its.forEach { it.dst = s2t.convert(it.src) }
                ui(my) {
                    list.adapter?.notifyDataSetChanged()
                    setRunning(false, "這是中文，已轉成繁體中文（${its.size} 段）。")
                }
            }
            return
        }
        setRunning(true, "檢查${Tr.langName(lg)}語言包…")
        work.execute {
            val mgr = RemoteModelManager.getInstance()
            fun downloaded(code: String) = runCatching {
                Tasks.await(mgr.isModelDownloaded(TranslateRemoteModel.Builder(code).build()))
            }.getOrDefault(false)
            // English is left out of the download check; the source and "zh" are kept only if not
            // downloaded, and a failed check counts as not downloaded. For example, French with
            // Chinese already on the phone gives need = ["fr"].
            val need = listOf(lg, "zh").distinct().filter { it != "en" && !downloaded(it) }
            ui(my) {
                if (need.isEmpty()) runTranslate(lg, its)
                else MaterialAlertDialogBuilder(this)
                    .setTitle("下載語言包")
                    .setMessage("第一次翻譯，要先下載${need.joinToString("、") { Tr.langName(it) }}語言包" +
                        "（每種約 30 MB，用 Wi-Fi 比較快）。\n\n下載一次之後，翻譯就在手機上完成、不用網路，" +
                        "照片和文字也不會上傳。")
                    .setCancelable(false)
                    .setNegativeButton("取消") { _, _ -> setRunning(false, "沒有下載語言包，只顯示原文。要翻譯請按右上「⋮」→「重新翻譯」。") }
                    .setPositiveButton("下載") { _, _ -> runTranslate(lg, its) }
                    .show()
            }
        }
    }

    private fun runTranslate(lg: String, its: List<Item>) {
        // This reads seq without incrementing it, so the run belongs to the round that called it
        // and stops if a newer round starts.
        val my = seq
        val oldT = translator
        // 先換上新的翻譯器，舊的在背景關閉
        val t = Translation.getClient(
            TranslatorOptions.Builder().setSourceLanguage(lg).setTargetLanguage("zh").build())
        // The field holds the new translator before the old one closes, so onDestroy always closes
        // the translator that is still in use.
        translator = t
        setRunning(true, "載入${Tr.langName(lg)}語言包…（第一次要下載，請稍等）")
        work.execute {
            runCatching { oldT?.close() }
            try {
            // Default DownloadConditions set no network requirement; if no model is on the phone
            // and there is no network, this throws into the catch below.
            Tasks.await(t.downloadModelIfNeeded(DownloadConditions.Builder().build()))
            val s2t = S2T.get(this)
            val cjk = lg in setOf("ja", "ko")
            var fail = 0
            // A failed segment only sets failed and raises fail; the loop carries on with the
            // remaining segments.
            for ((i, it) in its.withIndex()) {
                if (my != seq) return@execute   // 這一輪已經不要了（重來過）
                ui(my) { status.text = "翻譯中…（${i + 1}／${its.size}）" }
                // 日文、韓文以外的原文先經 Tr.fixCaps 調整大小寫再翻
                val out = runCatching { Tasks.await(t.translate(if (cjk) it.src else Tr.fixCaps(it.src))) }.getOrNull()
                // Each translation is also passed through S2T before it is stored, and its row is
                // refreshed on its own.
                if (out != null) it.dst = s2t.convert(out) else { it.failed = true; fail++ }
                ui(my) { list.adapter?.notifyItemChanged(i) }
            }
            ui(my) {
                setRunning(false, "${Tr.langName(lg)} → 繁體中文，共 ${its.size} 段" +
                    (if (fail > 0) "（${fail} 段沒翻成）" else "") + "。\n機器翻譯僅供參考，過敏原等重要資訊請以原文為準；長按一段可複製。")
            }
            } catch (e: Exception) {
                ui(my) { setRunning(false, "翻譯沒有完成。"); showError("無法下載或載入${Tr.langName(lg)}語言包。\n第一次翻譯這種語言要連上網路；確認網路後按右上「⋮」→「重新翻譯」。", e) }
            }
        }
    }

    // ---------------- 結果輸出 ----------------

    private fun outText(mirror: Boolean): String = items.joinToString(if (mirror) "\n\n" else "\n") {
        val no = if (it.box != null) "${Tr.mark(it.no)} " else ""
        if (mirror) "$no${it.src}\n${it.dst ?: ""}" else "$no${it.dst ?: it.src}"
    }

    private fun hasResult(): Boolean {
        // This only checks that items exist, so content can be exported even when some segments
        // have no translation.
        if (items.isEmpty()) { toast("還沒有翻譯結果"); return false }
        return true
    }

    private fun header(): String = "（${Tr.langName(lang)} → 繁體中文，機器翻譯僅供參考）\n\n"

    /**
     * Locale.US keeps the digits ASCII; the name has minute precision, for example
     * 翻譯_20250101_0930.
     */
    private fun outName(): String = "翻譯_" + SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())

    private fun copy(text: String, msg: String) {
        if (!hasResult()) return
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("翻譯", text))
        toast(msg)
    }

    private fun sendPc() {
        if (!hasResult()) return
        val full = header() + outText(true)
        MaterialAlertDialogBuilder(this)
            .setTitle("傳到電腦")
            .setItems(arrayOf("傳成 TXT 檔（原文＋中文對照）", "只把中文放進電腦的剪貼簿")) { _, which ->
                if (which == 1) { sendToPc(emptyList(), outText(false)); return@setItems }
                // The document's header and full bilingual text are encoded with TextCodec as
                // UTF-8, and the size and a stream supplier are handed to sendToPc as one PcItem.
                val bytes = TextCodec.encode(full, Charsets.UTF_8, true, true)
                sendToPc(listOf(PcItem("${outName()}.txt", bytes.size.toLong()) { ByteArrayInputStream(bytes) }))
            }.show()
    }

    /** 把原文交給 Google 翻譯 App；沒裝就問要不要開瀏覽器版。 */
    private fun openGoogle() {
        if (!hasResult()) return
        // Only the original text is shared, one Item per line, without numbers or translations.
        val src = items.joinToString("\n") { it.src }
        val app = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, src)
            .setPackage("com.google.android.apps.translate")
        try {
            startActivity(app)
        } catch (e: ActivityNotFoundException) {
            MaterialAlertDialogBuilder(this).setTitle("手機沒有安裝 Google 翻譯 App")
                .setMessage("要改用瀏覽器開 Google 翻譯網頁嗎？\n（原文會送到 Google 翻譯，需要網路）")
                .setNegativeButton("取消", null)
                .setPositiveButton("開網頁") { _, _ ->
                    val url = Uri.parse("https://translate.google.com/").buildUpon()
                        .appendQueryParameter("sl", "auto").appendQueryParameter("tl", "zh-TW")
                        .appendQueryParameter("op", "translate").appendQueryParameter("text", src.take(1800))
                        .build()
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                        .onFailure { toast("找不到瀏覽器") }
                }.show()
        }
    }

    // ---------------- 管理已下載的語言包 ----------------

    private fun manageModels() {
        val mgr = RemoteModelManager.getInstance()
        work.execute {
            val models = runCatching {
                Tasks.await(mgr.getDownloadedModels(TranslateRemoteModel::class.java))
            }.getOrNull() ?: emptySet()
            // English models are hidden from the list, and the rest are sorted by
            // ModelLanguageComparator.
            val list = models.filter { it.language != "en" }.sortedWith(ModelLanguageComparator())
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                if (list.isEmpty()) { toast("還沒有下載任何語言包"); return@runOnUiThread }
                // picked follows the checkboxes by index, matching list, and is read when the
                // delete button is pressed.
                val picked = BooleanArray(list.size)
                MaterialAlertDialogBuilder(this)
                    .setTitle("已下載的語言包（勾選要刪除的）")
                    .setMultiChoiceItems(list.map { "${Tr.langName(it.language)}（約 30 MB）" }.toTypedArray(), picked) { _, i, on -> picked[i] = on }
                    .setNegativeButton("關閉", null)
                    .setPositiveButton("刪除勾選的") { _, _ ->
                        val del = list.filterIndexed { i, _ -> picked[i] }
                        if (del.isEmpty()) return@setPositiveButton
                        work.execute {
                            // Each model is deleted on its own; fail counts only the deletions
                            // that threw, and the toast reports that count.
                            val fail = del.count { m ->
                                runCatching { Tasks.await(mgr.deleteDownloadedModel(m)) }.isFailure
                            }
                            runOnUiThread {
                                toast(if (fail == 0) "已刪除 ${del.size} 個語言包（中文的刪了，下次翻譯會再下載）"
                                    else "有 ${fail} 個刪除失敗")
                            }
                        }
                    }.show()
            }
        }
    }

    // ---------------- 各種動作的選單（⋮） ----------------

    private fun buildMenu(toolbar: MaterialToolbar) {
        val m = toolbar.menu
        m.add("重新翻譯").setOnMenuItemClickListener {
            // Re-translating reuses the stored items and lang; it does not run OCR again.
            if (items.isEmpty()) toast("還沒有要翻譯的內容") else translateAll(); true
        }
        m.add("複製中文").setOnMenuItemClickListener {
            copy(outText(false), "已複製中文"); true
        }
        m.add("複製原文＋中文對照").setOnMenuItemClickListener {
            copy(outText(true), "已複製對照"); true
        }
        m.add("⭐ 存成 TXT（我的收藏）").setOnMenuItemClickListener {
            // The saved text is the same header plus bilingual body that sendPc uses.
            if (hasResult()) collectText(outName(), header() + outText(true))
            true
        }
        m.add("💻 傳到電腦").setOnMenuItemClickListener { sendPc(); true }
        m.add("🔤 用 Google 翻譯 App 開原文").setOnMenuItemClickListener { openGoogle(); true }
        m.add("🗂 已下載的語言包").setOnMenuItemClickListener { manageModels(); true }
    }

    // ---------------- 清單 ----------------

    private inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val src: TextView = v.findViewById(R.id.src)
        val dst: TextView = v.findViewById(R.id.dst)
    }

    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        /**
         * The adapter always reads the current items field, so each notifyDataSetChanged after a
         * reassignment shows the new list.
         */
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            Holder(LayoutInflater.from(p.context).inflate(R.layout.item_trans, p, false))
        override fun onBindViewHolder(h: Holder, pos: Int) {
            val item = items[pos]
            val no = if (item.box != null) "${Tr.mark(item.no)} " else ""
            h.src.text = no + item.src
            val d = item.dst
            // Translated text wins; otherwise the row shows a failure note, "…" while running is
            // true, or nothing, and an empty line is hidden through the visibility check below.
            h.dst.text = d ?: (when {
                item.failed -> "（這段沒翻成）"
                running -> "…"
                else -> ""
            })
            h.dst.visibility = if (h.dst.text.isEmpty()) View.GONE else View.VISIBLE
            // 長按複製這段（中文優先，還沒翻就給原文）
            h.itemView.setOnLongClickListener {
                // The click reads item.dst when pressed, so a long press copies the translation
                // once it arrives, even if the row was bound earlier.
                getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("翻譯", item.dst ?: item.src))
                this@TranslateActivity.toast(if (item.dst != null) "已複製這段中文" else "已複製這段原文")
                true
            }
        }
    }

    /**
     * no is the 1-based display number, and box is null for passed-in text. dst and failed are
     * written on the worker thread and cleared by translateAll.
     */
    private class Item(val no: Int, val src: String, val box: Rect?) {
        var dst: String? = null
        var failed: Boolean = false
    }

    companion object {
        /** 照片長邊上限（像素）。 */
        private const val MAX_SIDE = 2400

        /** 單次翻譯文字的字數上限。 */
        private const val MAX_TEXT = 20_000

        /**
         * This greeting appears only when the activity opens with neither a "text" nor an "image"
         * extra.
         */
        private const val HELLO =
            "拍下商品標示、成分表、說明書或菜單，自動認出外文、翻成繁體中文。\n" +
            "・認得出英文、日文、韓文、越南文，以及法、德、西、義、印尼等拉丁字母語言（泰文、俄文的字母目前認不出來）\n" +
            "・每種語言第一次翻譯要連網下載語言包（約 30 MB），之後不用網路，照片和文字不會上傳\n" +
            "・機器翻譯僅供參考，過敏原等重要資訊請以原文為準"
    }
}
