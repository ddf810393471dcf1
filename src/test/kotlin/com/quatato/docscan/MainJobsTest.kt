package com.quatato.docscan

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.quatato.host.LicServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** 主畫面的工作 1–7：從 MainActivity 的按鈕和進來的 intent 一路走到開出的畫面。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lic = LicServer()

    @Before fun licStandIn() { JobsC.resetLic(); System.setProperty("lic.url", lic.start()) }
    @After fun stopLic() { lic.stop() }

    // 背景工作做完會 post 回主執行緒：反覆跑主 looper，直到 get 有值（最多 10 秒）。
    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("等不到：$what")
    }

    private fun main(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup()

    private fun image(name: String, color: Int, dir: File = app.cacheDir,
                      fmt: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): File {
        val b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(dir.apply { mkdirs() }, name).apply { outputStream().use { b.compress(fmt, 90, it) } }
    }

    private fun pdf(name: String, pages: Int) = File(app.cacheDir, name).apply {
        outputStream().use { o -> Store.writePdf(List(pages) { image("pg$it.jpg", Color.rgb(40 * it, 90, 200)) }, o) }
    }

    /** 選取器回傳多個檔案的樣子：data 是第一個，clipData 是全部。 */
    private fun picked(uris: List<Uri>) = Intent().setData(uris[0]).apply {
        clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
    }

    // 按下按鈕、由 OpenOnly／相簿選取器回傳結果。
    private fun pick(act: Activity, button: Int, result: Intent) {
        act.findViewById<View>(button).performClick()
        val req = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, result)
    }

    // 按下按鈕、由文件掃描器（startIntentSenderForResult）回傳頁面。
    private fun scan(act: Activity, button: Int, uris: List<Uri>) {
        act.findViewById<View>(button).performClick()
        val req = waitFor("掃描器") { shadowOf(act).lastIntentSenderRequest }
        shadowOf(act).callOnActivityResult(req.requestCode, Activity.RESULT_OK, picked(uris))
    }

    /** 等 act 開出下一個 App 畫面（略過系統選取器的 intent），確認是 cls，回傳它的 intent。 */
    private fun started(act: Activity, cls: Class<*>): Intent = waitFor("開出 ${cls.simpleName}") {
        generateSequence { shadowOf(act).nextStartedActivity }.firstOrNull { it.component != null }
    }.also { assertEquals(cls.name, it.component?.className) }

    private fun openedDoc(act: Activity) = File(started(act, DocActivity::class.java).getStringExtra("dir")!!)

    // 跟著 intent 開 TextActivity，等它顯示出 text。
    private fun textShown(act: Activity, text: String): TextActivity {
        val t = Robolectric.buildActivity(TextActivity::class.java, started(act, TextActivity::class.java)).setup().get()
        waitFor("顯示文字") { t.findViewById<TextView>(R.id.text).text.toString().takeIf { it == text } }
        return t
    }

    private fun <T : View> View.find(c: Class<T>): T? =
        if (c.isInstance(this)) c.cast(this) else (this as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(c) } }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogItem(i: Int) = dialog().listView.let { it.performItemClick(it.adapter.getView(i, null, it), i, i.toLong()) }
    private fun dialogOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()   // 按鈕的動作經主 looper 送出
    }

    @Test fun start_toolbarLicenceSubtitleAndEmptyText() {
        val act = main().get()
        val bar = act.findViewById<MaterialToolbar>(R.id.toolbar)
        assertEquals("文件掃描", bar.title.toString())
        assertEquals("授權：尚未啟用試用", bar.subtitle.toString())
        assertEquals("授權", bar.menu.getItem(0).title.toString())
        val empty = act.findViewById<TextView>(R.id.empty)
        assertTrue(empty.isShown)
        assertEquals("還沒有文件，按「掃描文件」開始", empty.text.toString())
    }

    @Test fun scan_newDocumentOpens_andAddAddsPages() {
        val main = main().get()
        scan(main, R.id.btnScan, listOf(image("s1.jpg", Color.WHITE), image("s2.jpg", Color.LTGRAY)).map(Uri::fromFile))
        val go = started(main, DocActivity::class.java)
        val doc = File(go.getStringExtra("dir")!!)
        assertEquals(2, Store.pages(doc).size)

        val docAct = Robolectric.buildActivity(DocActivity::class.java, go).setup().get()
        val bar = docAct.findViewById<MaterialToolbar>(R.id.toolbar)
        assertEquals("2 頁", bar.subtitle.toString())
        scan(docAct, R.id.btnAdd, listOf(Uri.fromFile(image("s3.jpg", Color.YELLOW))))
        waitFor("加到 3 頁") { bar.subtitle?.toString()?.takeIf { it == "3 頁" } }
        assertEquals(3, Store.pages(doc).size)
    }

    @Test fun galleryImages_newDocument_singleKeepsFileName() {
        val act = main().get()
        pick(act, R.id.btnImage, picked(listOf(image("g1.jpg", Color.RED), image("g2.png", Color.GREEN,
            fmt = Bitmap.CompressFormat.PNG)).map(Uri::fromFile)))
        assertEquals(2, Store.pages(openedDoc(act)).size)

        // content: Uri（App 的 FileProvider）查得到顯示名，單張就拿它當標題。
        val named = image("收據.png", Color.BLUE, File(app.cacheDir, "share"), Bitmap.CompressFormat.PNG)
        pick(act, R.id.btnImage, picked(listOf(FileProvider.getUriForFile(app, "${app.packageName}.files", named))))
        val doc = openedDoc(act)
        assertEquals("收據", Store.title(doc))
        assertEquals(1, Store.pages(doc).size)
    }

    @Test fun pdf_onePagePerPdfPage() {
        val act = main().get()
        pick(act, R.id.btnPdf, Intent().setData(Uri.fromFile(pdf("三頁.pdf", 3))))
        val doc = openedDoc(act)
        assertEquals(3, Store.pages(doc).size)
    }

    @Test fun txt_shownAndSavedToFavourites() {
        val text = "第一行中文\nsecond line\n"
        val f = File(app.cacheDir, "筆記.txt").apply { writeText(text) }
        val act = main().get()
        pick(act, R.id.btnTxt, Intent().setData(Uri.fromFile(f)))
        val t = textShown(act, text)
        assertEquals("筆記.txt", t.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())

        t.findViewById<View>(R.id.btnSave).performClick()
        val fav = waitFor("TXT 收藏") { Fav.list(app, Fav.Kind.TXT).firstOrNull() }
        assertEquals("筆記.txt", fav.name)
        assertEquals(text, fav.readText().removePrefix("\uFEFF").replace("\r\n", "\n"))
    }

    @Test fun incoming_pdfTxtImageAndUnsupported() {
        val c = main(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf("來.pdf", 2)), "application/pdf"))
        val act = c.get()
        assertEquals(2, Store.pages(openedDoc(act)).size)

        // 分享進來的 Big5 文字檔：自動認出編碼。
        val big5 = "這是一份用大五碼存的舊文字檔，內容是繁體中文。\n第二行：掃描、收藏、翻譯。\n"
        val txt = File(app.cacheDir, "舊檔.txt").apply { writeBytes(big5.toByteArray(charset("Big5"))) }
        c.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(txt)))
        textShown(act, big5)

        c.newIntent(Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image("照片.jpg", Color.CYAN))))
        assertEquals(1, Store.pages(openedDoc(act)).size)

        val zip = File(app.cacheDir, "a.zip").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4)) }
        c.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip"))
        assertEquals("不支援這種檔案", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(act).nextStartedActivity)   // 沒開任何畫面
    }

    @Test fun recent_listRenameDeleteClear() {
        val docs = listOf("甲", "乙", "丙").map { t ->
            Thread.sleep(3) // 文件夾名含毫秒
            Store.newDoc(app, t).also { image("p0001.jpg", Color.WHITE, it) }
        }
        val act = main().get()
        val list = act.findViewById<RecyclerView>(R.id.list)
        fun row(i: Int) = waitFor("第 ${i + 1} 列") { list.findViewHolderForAdapterPosition(i) }.itemView
        fun title(i: Int) = row(i).findViewById<TextView>(R.id.title).text.toString()
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(listOf("丙", "乙"), listOf(title(0), title(1)))   // 新的在上
        assertFalse(act.findViewById<View>(R.id.empty).isShown)

        row(0).performLongClick(); dialogItem(1)                      // 重新命名
        dialog().window!!.decorView.find(EditText::class.java)!!.setText("  丁  ")
        dialogOk()
        assertEquals("丁", Store.title(docs[2]))
        waitFor("新標題") { title(0).takeIf { it == "丁" } }

        row(1).performLongClick(); dialogItem(2); dialogOk()           // 刪除「乙」
        assertFalse(docs[1].exists())
        assertEquals(2, list.adapter!!.itemCount)

        act.findViewById<View>(R.id.btnClear).performClick()
        assertEquals("清除紀錄", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialogOk()
        waitFor("清單變空") { act.findViewById<View>(R.id.empty).takeIf { it.isShown } }
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(Store.allDocs(app).isEmpty())
    }
}
