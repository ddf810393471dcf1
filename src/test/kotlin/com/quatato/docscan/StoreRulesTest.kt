/*
 * Tests Store's file rules: numbering of newly added pages, reading JPEG size and component count,
 * the exact byte layout of written PDFs, and turning a title into a safe file name. Test images
 * are generated in a TemporaryFolder. Android Bitmap.compress makes color JPEGs and PNGs, and
 * ImageIO makes one-component gray JPEGs.
 */
package com.quatato.docscan

import android.graphics.Bitmap
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Compresses a blank ARGB bitmap, which gives a three-component file with JPEG and a non-JPEG
     * file with PNG.
     */
    private fun img(w: Int, h: Int, fmt: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG) = tmp.newFile().apply {
        outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(fmt, 90, it) }
    }
    private fun grayJpeg(w: Int, h: Int) = tmp.newFile().apply { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY), "jpg", this) }

    @Test fun newPagesFollowTheLastPageName() {
        val ctx = RuntimeEnvironment.getApplication()
        val doc = tmp.newFolder("doc")
        val src = Uri.fromFile(img(8, 8))
        Store.addScannedJpeg(ctx, doc, src)
        // After p0001.jpg exists, these files are added. Only p0009.jpg matches the page pattern;
        // p0100.png, x.jpg and title.txt are ignored.
        for (n in listOf("p0009.jpg", "p0100.png", "x.jpg", "title.txt")) File(doc, n).writeText("x")
        Store.addScannedJpeg(ctx, doc, src)
        // The next scan follows the highest matching page, so it becomes p0010.jpg. pages lists
        // only the matching .jpg files, in order.
        assertEquals(listOf("p0001.jpg", "p0009.jpg", "p0010.jpg"), Store.pages(doc).map { it.name })
    }

    @Test fun jpegInfoReadsSofOrGivesNull() {
        // jpegInfo reads w, h and comps from the frame header. comps is 3 for color and 1 for
        // gray.
        val j = Store.jpegInfo(img(30, 20))!!
        assertEquals(listOf(30, 20, 3), listOf(j.w, j.h, j.comps))
        assertEquals(1, Store.jpegInfo(grayJpeg(10, 40))!!.comps)
        assertNull(Store.jpegInfo(img(4, 4, Bitmap.CompressFormat.PNG)))
        // Cut to its first 30 bytes, the file no longer holds a complete frame header, and
        // jpegInfo must return null rather than throw.
        assertNull(Store.jpegInfo(tmp.newFile().apply { writeBytes(img(30, 20).readBytes().copyOf(30)) }))
    }

    @Test fun writePdfStructure() {
        val bos = ByteArrayOutputStream()
        Store.writePdf(listOf(img(30, 20), grayJpeg(10, 40)), bos)
        val b = bos.toByteArray()
        val s = String(b, Charsets.ISO_8859_1)
        assertTrue(s.startsWith("%PDF-"))
        // [^s] keeps /Type /Pages from matching, so only the two page objects are counted.
        assertEquals(2, Regex("/Type /Page[^s]").findAll(s).count())
        // The longer side is scaled to 842 pt. For 30×20 that gives 842 × 20/30 = 561.33, and for
        // 10×40 it gives 842 × 10/40 = 210.50.
        assertTrue(s.contains("/MediaBox [0 0 842.00 561.33]") && s.contains("/MediaBox [0 0 210.50 842.00]"))
        assertTrue(s.contains("/DeviceGray") && s.contains("/DeviceRGB"))
        // xref：每筆 20 位元組，位移指向「N 0 obj」
        val xref = Regex("startxref\n(\\d+)\n%%EOF\n$").find(s)!!.groupValues[1].toInt()
        // "0 9" declares entries 0 through 8: the free entry followed by objects 1 to 8.
        val head = "xref\n0 9\n"
        assertTrue(s.startsWith(head, xref))
        val at = xref + head.length
        // Every entry is exactly 20 bytes: a ten-digit offset, a space, a five-digit generation, a
        // space, the type letter, a space and \n.
        assertEquals("0000000000 65535 f \n", s.substring(at, at + 20))
        for (i in 1..8) {
            val e = s.substring(at + 20 * i, at + 20 * i + 20)
            // The ten-digit field is parsed as a byte offset and must land on "i 0 obj". This
            // works because ISO_8859_1 gives one char per byte.
            assertTrue(e, e.endsWith(" 00000 n \n") && s.startsWith("$i 0 obj\n", e.take(10).toInt()))
        }
        assertTrue(s.startsWith("trailer", at + 20 * 9))
        // PDFBox parses the same bytes, which checks the structure independently of the string
        // checks above.
        Loader.loadPDF(b).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            val box = pdf.getPage(0).mediaBox
            assertEquals(842f, box.width, 0.01f); assertEquals(561.33f, box.height, 0.01f)
            assertEquals(842f, pdf.getPage(1).mediaBox.height, 0.01f)
        }
        val e = assertThrows(IllegalStateException::class.java) {
            // A PNG as the second page aborts the whole write. The message carries the 1-based
            // page number.
            Store.writePdf(listOf(img(4, 4), img(4, 4, Bitmap.CompressFormat.PNG)), ByteArrayOutputStream())
        }
        assertEquals("第 2 頁不是有效的 JPEG", e.message)
    }

    @Test fun safeNameReplacesAndTrims() {
        val doc = tmp.newFolder("20240501_101010_000")
        // With no title set, safeName gives the folder name.
        assertEquals(doc.name, Store.safeName(doc))
        Store.setTitle(doc, " .報告/1:2?\t*<>|\"\\. ")
        // Spaces and dots are trimmed from both ends. The / and : become _, and so does each of
        // the eight characters ? tab * < > | " and \, giving 報告_1_2 followed by eight underscores.
        assertEquals("報告_1_2" + "_".repeat(8), Store.safeName(doc))
        Store.setTitle(doc, "..")
        // A title that trims to nothing falls back to the folder name.
        assertEquals(doc.name, Store.safeName(doc))
    }
}
