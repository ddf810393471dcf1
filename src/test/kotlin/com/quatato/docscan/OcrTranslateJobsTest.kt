package com.quatato.docscan

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.quatato.docscan.JobsB.dialog
import com.quatato.docscan.JobsB.menu
import com.quatato.docscan.JobsB.press
import com.quatato.docscan.JobsB.waitFor
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 工作 10（文字辨識）與 11（翻譯）；辨識走 tesseract 的 ML Kit 替身。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class OcrTranslateJobsTest {
    @Before fun fresh() = JobsC.resetLic()
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun clip() = ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /** 白底黑字的 JPEG，一行一段。 */
    private fun image(name: String, vararg lines: String) = File(ctx.cacheDir, name).also { f ->
        val b = Bitmap.createBitmap(1000, 140 * lines.size + 60, Bitmap.Config.ARGB_8888)
        val c = Canvas(b).apply { drawColor(Color.WHITE) }
        val p = Paint().apply { textSize = 56f; color = Color.BLACK; isAntiAlias = true }
        lines.forEachIndexed { i, s -> c.drawText(s, 40f, 110f + 140f * i, p) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    @Test fun ocrLines() {
        val img = image("page.jpg", "文件掃描測試", "Hello World", "Page 2024")
        val a = Robolectric.buildActivity(OcrActivity::class.java, Intent(ctx, OcrActivity::class.java)
            .putStringArrayListExtra("files", arrayListOf(img.path))).setup().get()
        val bar = a.findViewById<Toolbar>(R.id.toolbar)
        waitFor("辨識完成") { (0 until bar.menu.size()).any { bar.menu.getItem(it).title == "刪除選取" } }
        val list = a.findViewById<RecyclerView>(R.id.lines)
        assertEquals(3, list.adapter!!.itemCount)
        a.findViewById<View>(R.id.btnCopy).performClick()
        val found = clip().lines().filter { it.isNotBlank() }
        assertTrue(found.toString(), "掃描" in found[0] && found[1] == "Hello World" && "2024" in found[2])

        fun row(i: Int): View {
            waitFor("第 ${i + 1} 行") { list.findViewHolderForAdapterPosition(i) != null }
            return list.findViewHolderForAdapterPosition(i)!!.itemView
        }
        // 點第 2 行選取，再點一次 → 修改文字
        row(1).performClick()
        row(1).performClick()
        val d = dialog("修改文字")
        views(d.window!!.decorView).filterIsInstance<EditText>().single().setText("Hello Test")
        press(d, AlertDialog.BUTTON_POSITIVE)
        // 選第 3 行 →「刪除選取」
        row(2).performClick()
        menu(a, "刪除選取")
        assertEquals(2, list.adapter!!.itemCount)

        // 按住第 1 行的 ≡，往下拖過第 2 行
        val r0 = row(0); val h1 = row(1).height
        val grip = (r0 as ViewGroup).getChildAt(1)
        val x = r0.left + grip.left + grip.width / 2f; val y = r0.top + r0.height / 2f
        val t = SystemClock.uptimeMillis()
        fun touch(act: Int, dy: Float) = list.dispatchTouchEvent(MotionEvent.obtain(t, t, act, x, y + dy, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        for (k in 1..6) touch(MotionEvent.ACTION_MOVE, (h1 + r0.height / 2f) * k / 6)
        touch(MotionEvent.ACTION_UP, h1 + r0.height / 2f)
        idle()

        a.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals(listOf("Hello Test", found[0]), clip().lines().filter { it.isNotBlank() })

        // 收藏 → TXT（UTF-8 BOM、CRLF）
        a.findViewById<View>(R.id.btnFav).performClick()
        dialog("TXT 收藏：page.txt")
        val txt = Fav.list(ctx, Fav.Kind.TXT).single().readText().removePrefix("\uFEFF").replace("\r\n", "\n")
        assertEquals(clip(), txt)

        // 沒有帶檔案進來：不當掉，只說沒有辨識到文字
        Robolectric.buildActivity(OcrActivity::class.java).setup()
        assertEquals("沒有辨識到文字", ShadowToast.getTextOfLatestToast())
    }

    /** 開翻譯頁，需要時按「下載」，等翻完再「複製中文」。 */
    private fun translate(i: Intent, download: Boolean, done: String): String {
        val a = Robolectric.buildActivity(TranslateActivity::class.java, i).setup().get()
        if (download) press(dialog("下載語言包"), AlertDialog.BUTTON_POSITIVE)
        val status = a.findViewById<TextView>(R.id.status)
        waitFor(done) { status.text.startsWith(done) }
        menu(a, "複製中文")
        return clip()
    }

    @Test fun translateImageAndText() {
        val mgr = RemoteModelManager.getInstance()
        for (l in listOf("zh", "ja")) mgr.deleteDownloadedModel(TranslateRemoteModel.Builder(l).build())
        val tr = Intent(ctx, TranslateActivity::class.java)

        val img = image("label.jpg", "Keep out of reach of children", "Store in a cool dry place")
        val en = translate(Intent(tr).putExtra("image", img.path), true, "英文 → 繁體中文")
        assertTrue(en, en.startsWith("① [en→zh] ") && "children" in en.lowercase())

        // 開啟 TXT →「🌐 翻譯」：翻譯頁拿到的是顯示的整段文字
        fun txt(name: String, body: String): Intent {
            val f = File(ctx.cacheDir, name).apply { writeText(body) }
            val a = Robolectric.buildActivity(TextActivity::class.java, Intent(ctx, TextActivity::class.java).setData(Uri.fromFile(f))).setup().get()
            waitFor("讀取 $name") { a.findViewById<TextView>(R.id.text).text.isNotEmpty() }
            menu(a, "🌐 翻譯")
            return shadowOf(a).nextStartedActivity
        }
        assertEquals("[ja→zh] こんにちは、世界", translate(txt("ja.txt", "こんにちは、世界"), true, "日文 → 繁體中文"))
        assertEquals("簡體字轉換漢語", translate(txt("zh.txt", "简体字转换汉语"), false, "這是中文"))
    }
}
