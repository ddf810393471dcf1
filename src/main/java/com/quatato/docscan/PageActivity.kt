/*
 * Shows one image full-screen, taken from a "files" list extra or else a single "file" extra, and
 * finishes at once if neither is given. The current image is files[index]: go moves index, show
 * updates the toolbar and rotate button, and load decodes the bitmap off the UI thread. From the
 * buttons the user can run OCR, translate, rotate, send to PC or save to the gallery. The index is
 * saved in onSaveInstanceState so it survives recreation.
 */
package com.quatato.docscan

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import java.io.File

/** 全螢幕看單頁，可上一張／下一張；支援雙指縮放與點兩下放大。 */
class PageActivity : AppCompatActivity() {
    private lateinit var zoom: ZoomImageView
    private lateinit var toolbar: MaterialToolbar
    private var files: List<File> = emptyList()
    private var index = 0
    /**
     * Read again on every access, so listeners act on whichever page is current when they fire.
     */
    private val file get() = files[index]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 可帶 files(ArrayList) 與 index 滑動換頁；否則只顯示 file 單頁
        files = intent.getStringArrayListExtra("files")?.map { File(it) }?.takeIf { it.isNotEmpty() }
            ?: listOf(File(intent.getStringExtra("file") ?: return finish()))
        // A saved index takes priority over the intent; coerceIn keeps it valid, e.g. 7 with 3
        // files becomes 2, and files is never empty here.
        index = (savedInstanceState?.getInt("index") ?: intent.getIntExtra("index", 0))
            .coerceIn(0, files.size - 1)
        setContentView(R.layout.activity_page)
        applyInsets(findViewById(R.id.root))

        toolbar = findViewById<MaterialToolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener { finish() }
        }.also { t ->
            t.menu.addInfo {
                showInfoDialog("圖片資訊", Info.imageRows(this, file, index, files.size))
            }
            // 從翻譯頁進來時不再顯示「🌐 翻譯」
            if (!intent.getBooleanExtra("fromTranslate", false)) {
                t.menu.add("🌐 翻譯").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    .setOnMenuItemClickListener {
                        if (LicHook.allow(this)) startActivity(
                            Intent(this, TranslateActivity::class.java).putExtra("image", file.path),
                        )
                        true
                    }
            }
        }
        zoom = findViewById(R.id.zoom)
        // Swipes are wired only when there is more than one page, so a single page ignores them.
        if (files.size > 1) zoom.onSwipe = { go(it) }   // 上下滑動換張

        show()

        findViewById<View>(R.id.btnOcr).setOnClickListener {
            startActivity(
                Intent(this, OcrActivity::class.java).putStringArrayListExtra("files", arrayListOf(file.path)),
            )
        }
        // 旋轉：只旋轉這一張圖，不影響其他
        findViewById<View>(R.id.btnRotate).setOnClickListener {
            // After rotating, load runs with dir 0, so the new bitmap replaces the old one
            // outright instead of sliding in.
            busy("旋轉中…", { Store.rotatePage(file) }) { load() }
        }
        // 傳送到電腦：單張，名稱沿用頁面名
        findViewById<View>(R.id.btnPc).setOnClickListener {
            // A file with no extension is sent with a .jpg name.
            sendToPc(listOf(PcItem.of(file, outName() + "." + file.extension.ifEmpty { "jpg" })))
        }
        // 存到手機相簿
        findViewById<View>(R.id.btnGallery).setOnClickListener {
            val name = outName()
            busy("存到相簿…", { Store.saveToGallery(this, listOf(file), name) }) { r ->
                val saved = r.getOrNull().orEmpty()
                // A failure or an empty result shows the error; otherwise the first saved entry is
                // offered.
                if (saved.isEmpty()) {
                    showError("存相簿失敗。", r.exceptionOrNull())
                } else {
                    showSaved("已存到相簿", saved[0], "image/jpeg")
                }
            }
        }
    }

    /** 單頁輸出名沿用頁面名：有 title.txt 用「文件名_頁名」，否則用檔名。 */
    private fun outName(): String {
        val dir = file.parentFile
        // e.g. page p1.jpg in a folder containing title.txt is named safeName(dir) + "_p1".
        return if (dir != null && File(dir, "title.txt").exists()) {
            Store.safeName(dir) + "_" + file.nameWithoutExtension
        } else Fav.clean(file.nameWithoutExtension)
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putInt("index", index)
    }

    /** 上／下一張。 */
    private fun go(dir: Int) {
        val n = index + dir
        // e.g. index 0 with dir -1 gives -1, outside the list, so a toast is shown and the page
        // stays.
        if (n !in files.indices) {
            toast(if (dir > 0) "已經是最後一張" else "已經是第一張")
            return
        }
        index = n
        show(dir)
    }

    /** 顯示目前頁：更新旋轉鈕與標題後載入圖片。 */
    private fun show(dir: Int = 0) {
        // App 內的原圖才可旋轉；其他只顯示
        findViewById<View>(R.id.btnRotate).visibility = if (Info.inApp(this, file)) View.VISIBLE else View.GONE
        if (files.size > 1) {
            // e.g. index 2 of 5 pages shows "3 / 5".
            toolbar.title = "${index + 1} / ${files.size}"
            toolbar.subtitle = "上下滑換張・雙指縮放・點兩下放大"
        } else {
            toolbar.title = "雙指縮放・點兩下放大"
        }
        load(dir)
    }

    private var loadSeq = 0   // 只接受最後一次的載入結果（避免快速滑動搶畫面）
    private fun load(dir: Int = 0) {
        val f = file
        // Every call bumps loadSeq; the callback drops results whose seq is stale, so a slow
        // earlier decode cannot overwrite a later page.
        val seq = ++loadSeq
        thumbs.execute {   // 解碼走背景執行緒池
            // A decode failure becomes null instead of throwing on the pool thread, and that null
            // is still handed to the view.
            val bmp = runCatching { decodeSampled(f, 4096) }.getOrNull()
            runOnUiThread {
                if (isDestroyed || seq != loadSeq) return@runOnUiThread
                // dir 0 sets the bitmap directly; a swipe swaps it while keeping the zoom, with
                // the direction taken from dir's sign.
                if (dir == 0) zoom.bitmap = bmp else zoom.swapKeepZoom(bmp, dir > 0)
            }
        }
    }
}
