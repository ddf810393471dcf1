/*
 * Runs the whole send-to-computer flow under Robolectric against an in-process PcReceiver and
 * LicServer, reaching the JobsC helpers (app, menu, pick, dialog, ok, until, find, message)
 * through with(JobsC). The test waits for the license check to finish before it opens any send
 * menu. It then sends one PDF by pasting the URL, sends one image per page by scanning a QR code,
 * and sends shared text both with the right key and with a wrong one. After each run both servers
 * are stopped, the system properties are cleared and the inbox is deleted.
 */
package com.quatato.docscan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.quatato.host.LicServer
import com.quatato.host.PcReceiver
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PcJobsTest {
    private val pc = PcReceiver()
    private val lic = LicServer()
    /**
     * PcReceiver writes every received file into this temporary directory. The last assertion
     * lists it and expects exactly four names.
     */
    private val inbox = Files.createTempDirectory("pc").toFile()

    @Before fun fresh() = JobsC.resetLic()
    /**
     * lic.url and codescanner.image are JVM-wide system properties, so clearing them here keeps
     * them from reaching later tests.
     */
    @After fun stop() { pc.stop(); lic.stop(); System.clearProperty("lic.url"); System.clearProperty("codescanner.image"); inbox.deleteRecursively() }

    // 14. 傳到電腦（先跑過授權檢查，像 MainActivity 一樣）：貼網址傳整份 PDF、掃 QR Code 每頁一張圖片傳、分享文字進電腦剪貼簿、錯的金鑰被拒
    @Test fun sendToPc() = with(JobsC) {
        // start returns the pairing URL with its key. The same string goes on the clipboard, is
        // encoded as the QR code and is expected as the prefilled text in the URL field.
        val url = pc.start(inbox, "k3y-for-test")
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("url", url))
        val doc = Store.newDoc(app, "報告")
        image(File(doc, "p0001.jpg")); image(File(doc, "p0002.jpg"))
        val a = Robolectric.buildActivity(DocActivity::class.java, Intent(app, DocActivity::class.java).putExtra("dir", doc.path)).setup().get()
        val tb = a.findViewById<Toolbar>(R.id.toolbar)
        // lic.url is set after the activity is set up but before the check, so the check talks to
        // the in-process LicServer.
        System.setProperty("lic.url", lic.start())
        var checked = false
        // The callback only sets a flag, and until polls that flag, so the check may finish
        // asynchronously.
        LicHook.check(a) { checked = true }
        until("授權檢查") { checked }

        menu(tb, "💻 傳到電腦"); pick(dialog("傳到電腦"), "做成一個 PDF")
        pick(dialog("傳「報告.pdf」 到電腦"), "貼上電腦的網址")
        ok(dialog("貼上電腦的網址"))
        ok(dialog("已傳到電腦"))
        // ISO_8859_1 maps every byte to one char, so the header can be checked on binary content.
        assertTrue(File(inbox, "報告.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))

        // The PNG is placed next to the inbox rather than inside it, so it never shows up in the
        // final listing.
        val qr = File(inbox.parentFile, inbox.name + "-qr.png").apply { deleteOnExit() }
        MatrixToImageWriter.writeToPath(QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300), "PNG", qr.toPath())
        // The scan step is expected to read this PNG through the codescanner.image property and
        // recover url from it.
        System.setProperty("codescanner.image", qr.path)
        menu(tb, "💻 傳到電腦"); pick(dialog("傳到電腦"), "每頁一張圖片")
        pick(dialog("傳2 個檔案 到電腦"), "掃電腦上的 QR Code")
        ok(dialog("已傳到電腦"))
        // Pages go out as title_index.jpg with their bytes unchanged, so p0001.jpg arrives as
        // 報告_1.jpg.
        for (i in 1..2) assertArrayEquals(File(doc, "p000$i.jpg").readBytes(), File(inbox, "報告_$i.jpg").readBytes())

        // Opens PcSendActivity as a text/plain ACTION_SEND share and chooses the paste option. It
        // returns the URL field while that dialog is still open, so the caller can read or edit
        // the field before confirming.
        fun shareText(s: String): EditText {
            Robolectric.buildActivity(PcSendActivity::class.java,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s)).setup()
            pick(dialog("傳文字 到電腦"), "貼上電腦的網址")
            return find(dialog("貼上電腦的網址").window!!.decorView, EditText::class.java)!!
        }
        assertEquals(url, shareText("給電腦的一段話").text.toString())
        ok(dialog("貼上電腦的網址")); ok(dialog("已傳到電腦"))
        assertEquals("給電腦的一段話", File(inbox, "clipboard.txt").readText())

        // Only the value after k= is replaced, so the host and port still reach the receiver,
        // which refuses the request. The refusal message starts with the host:port.
        shareText("再一段").setText(url.substringBefore("k=") + "k=wrong-key-1")
        ok(dialog("貼上電腦的網址"))
        assertTrue(message(dialog("電腦不讓進")).startsWith("127.0.0.1:"))
        // The sorted listing shows that the rejected text wrote nothing and that no other file
        // arrived.
        assertEquals(listOf("clipboard.txt", "報告.pdf", "報告_1.jpg", "報告_2.jpg"), inbox.list()!!.sorted())
    }
}
