/*
 * Robolectric tests that drive the document screen and the single-page viewer through their real
 * views, dialogs and menus, with native graphics so bitmaps and JPEGs are actually encoded. Each
 * test builds a folder of generated JPEG pages, performs clicks, then checks the files, Fav counts
 * and intents left behind. JobsB supplies the helpers: waitFor pumps the main looper while
 * background work finishes, dialog waits for the newest showing dialog with a given text, press
 * clicks a button and runs queued main-thread work, and menu invokes a toolbar item by title.
 */
package com.quatato.docscan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.quatato.docscan.JobsB.dialog
import com.quatato.docscan.JobsB.menu
import com.quatato.docscan.JobsB.press
import com.quatato.docscan.JobsB.texts
import com.quatato.docscan.JobsB.waitFor
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.apache.pdfbox.Loader
import org.junit.Assert.assertArrayEquals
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

/** 工作 8（文件頁）與 9（單頁檢視）。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class DocJobsTest {
    /**
     * Calls JobsC.resetLic before each test.
     */
    @Before fun fresh() = JobsC.resetLic()
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Simulates a tap on row i of a list dialog by building that row's view from the adapter and
     * passing it to performItemClick.
     */
    private fun pick(d: AlertDialog, i: Int) = d.listView.performItemClick(d.listView.adapter.getView(i, null, d.listView), i, i.toLong())

    /**
     * Creates a document through Store.newDoc and writes one JPEG per size pair, named p0001.jpg
     * upward, each a different solid colour so the page files differ.
     */
    private fun newDoc(vararg sizes: Pair<Int, Int>): File = Store.newDoc(ctx, "測試").also { d ->
        sizes.forEachIndexed { i, (w, h) ->
            val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(60 * i, 120, 200)) }
            File(d, "p%04d.jpg".format(i + 1)).outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }

    /** MediaStore 沒有 provider：先登記第 1..n 個 insert 的 Uri 要寫進的串流。 */
    private fun galleryOut(n: Int) = (1..n).map { i ->
        ByteArrayOutputStream().also {
            val u = Uri.parse("${MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/$i")
            shadowOf(ctx.contentResolver).registerOutputStream(u, it)
        }
    }

    @Test fun documentScreen() {
        val doc = newDoc(60 to 80, 70 to 50, 40 to 40)
        val a = Robolectric.buildActivity(DocActivity::class.java, Intent(ctx, DocActivity::class.java).putExtra("dir", doc.path)).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.list)
        assertEquals(3, list.adapter!!.itemCount)

        // 長按第 2 頁 →「刪除這一頁」→ 確定
        waitFor("第 2 頁") { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        pick(dialog("刪除這一頁"), 1)
        press(dialog("確定刪除第 2 頁"), AlertDialog.BUTTON_POSITIVE)
        // The middle page is gone, and the remaining files keep their names.
        assertEquals(listOf("p0001.jpg", "p0003.jpg"), Store.pages(doc).map { it.name })
        assertEquals(2, list.adapter!!.itemCount)

        // 存 PDF：CreateDocument 回一個檔案 Uri
        a.findViewById<View>(R.id.btnPdf).performClick()
        val req = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.action)
        val out = File(ctx.cacheDir, "out.pdf")
        // Answers the create-document request with a file: Uri, which the activity writes the PDF
        // into.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        press(dialog("PDF 已儲存到"), AlertDialog.BUTTON_NEGATIVE)
        Loader.loadPDF(out).use { assertEquals(2, it.numberOfPages) }

        // 存相簿：每頁一張
        val g = galleryOut(2)
        a.findViewById<View>(R.id.btnGallery).performClick()
        press(dialog("已存 2 張到相簿"), AlertDialog.BUTTON_NEGATIVE)
        // The second gallery write holds the bytes of p0003.jpg unchanged, because that is the
        // second remaining page.
        assertArrayEquals(File(doc, "p0003.jpg").readBytes(), g[1].toByteArray())

        // 分享 PDF：選擇器裡的 ACTION_SEND 帶 FileProvider Uri
        a.findViewById<View>(R.id.btnShare).performClick()
        // The share PDF is built in the background, so the test waits for the chooser intent.
        waitFor("分享") { shadowOf(a).peekNextStartedActivity() != null }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.quatato.docscan.files", uri.authority)
        // The shared PDF lands in cache/share under the document's name.
        assertTrue(File(ctx.cacheDir, "share/測試.pdf").isFile)
        Loader.loadPDF(ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }).use { assertEquals(2, it.numberOfPages) }

        // ⭐ 收藏：先複製（文件留著），再移動（文件刪掉、畫面關閉）
        menu(a, "⭐ 收藏")
        pick(dialog("PDF 和圖片都收"), 2)
        // The positive button of the move dialog copies, as the next dialog and the still-existing
        // folder show.
        press(dialog("移動"), AlertDialog.BUTTON_POSITIVE)
        press(dialog("已複製到我的收藏"), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(doc.isDirectory && !a.isFinishing)
        assertEquals(listOf(1, 2), listOf(Fav.list(ctx, Fav.Kind.PDF).size, Fav.list(ctx, Fav.Kind.IMAGE).size))
        menu(a, "⭐ 收藏")
        pick(dialog("PDF 和圖片都收"), 0)
        // The neutral button moves: the folder is deleted and the screen finishes. With option 0
        // the PDF count rises to 2 while the image count stays at 2.
        press(dialog("移動"), AlertDialog.BUTTON_NEUTRAL)
        press(dialog("已移到我的收藏"), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(!doc.exists() && a.isFinishing)
        assertEquals(listOf(2, 2), listOf(Fav.list(ctx, Fav.Kind.PDF).size, Fav.list(ctx, Fav.Kind.IMAGE).size))
    }

    @Test fun pageViewer() {
        val files = Store.pages(newDoc(60 to 40, 50 to 50, 30 to 20))
        val a = Robolectric.buildActivity(PageActivity::class.java, Intent(ctx, PageActivity::class.java)
            .putStringArrayListExtra("files", ArrayList(files.map { it.path })).putExtra("index", 0)).setup().get()
        val bar = a.findViewById<Toolbar>(R.id.toolbar)
        // onSwipe is called directly instead of simulating a gesture; 1 moves forward and -1 moves
        // back.
        val swipe = a.findViewById<ZoomImageView>(R.id.zoom).onSwipe!!
        swipe(1)
        assertEquals("2 / 3", bar.title)
        swipe(-1)
        assertEquals("1 / 3", bar.title)

        // 旋轉：60×40 → 40×60
        a.findViewById<View>(R.id.btnRotate).performClick()
        // Rotation runs under a busy dialog, so the test waits for it to close before reading the
        // file.
        waitFor("旋轉") { !ShadowDialog.getLatestDialog().isShowing }
        // The first page's JPEG now reports 40 wide and 60 high.
        Store.jpegInfo(files[0])!!.let { assertEquals(listOf(40, 60), listOf(it.w, it.h)) }

        val g = galleryOut(1)
        a.findViewById<View>(R.id.btnGallery).performClick()
        press(dialog("已存到相簿"), AlertDialog.BUTTON_NEGATIVE)
        // The gallery copy is byte-equal to the rotated file on disk.
        assertArrayEquals(files[0].readBytes(), g[0].toByteArray())

        menu(a, "ⓘ 資訊")
        val info = texts(dialog("檔名").window!!.decorView)
        // The info dialog must name the file, its position in the set and the rotated size.
        for (s in listOf("p0001.jpg", "第 1 張，共 3 張", "40 × 60 像素")) assertTrue(info, s in info)
    }
}

/** DocJobsTest 與 OcrTranslateJobsTest 共用：等主執行緒、找對話框、按鈕、選單。 */
internal object JobsB {
    fun waitFor(what: String, ok: () -> Boolean) {
        // Gives up after 60 seconds, with the waited-for label in the message.
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "等不到：$what" }
            // Each round advances the paused main looper by 20 ms and sleeps 20 ms, so both posted
            // UI work and real background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20)
        }
    }

    /**
     * Joins the text of every TextView under a view, depth first, one per line; other leaf views
     * add empty strings.
     */
    fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
    else (v as? TextView)?.text?.toString().orEmpty()

    /** 等到最新的對話框顯示且含有 has。 */
    fun dialog(has: String): AlertDialog {
        var d: AlertDialog? = null
        // Only the most recent dialog is checked, so an older dialog with the same text never
        // matches.
        waitFor(has) { d = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && has in texts(it.window!!.decorView) }; d != null }
        return d!!
    }

    /** 對話框按鈕的動作經由主執行緒的訊息才執行。 */
    fun press(d: AlertDialog, which: Int) {
        // Idling after the click runs the button's handler, which arrives as a main-thread
        // message.
        d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds the first item whose title equals title and calls MenuItemImpl.invoke to run its click
     * listener; when no title matches, first throws NoSuchElementException.
     */
    fun menu(a: Activity, title: String) = a.findViewById<Toolbar>(R.id.toolbar).menu.let { m ->
        ((0 until m.size()).map(m::getItem).first { it.title == title } as MenuItemImpl).invoke()
    }
}
