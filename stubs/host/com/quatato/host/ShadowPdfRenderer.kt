// Stand-in for android.graphics.pdf.PdfRenderer (pdfium), which does not run under Robolectric at
// SDK 35: a Robolectric shadow that reads and renders the pages with PDFBox instead.
package com.quatato.host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    // 不關 stream：它與 pfd 共用同一個 fd，由呼叫端關 pfd。有密碼的 PDF 與 Android 相同，丟 SecurityException。
    @Implementation
    protected fun __constructor__(pfd: ParcelFileDescriptor) {
        doc = try {
            Loader.loadPDF(FileInputStream(pfd.fileDescriptor).readBytes())
        } catch (e: InvalidPasswordException) { throw SecurityException(e.message, e) }
    }

    @Implementation
    protected fun getPageCount(): Int = doc.numberOfPages

    /**
     * No range check and no one-page-at-a-time rule here; Android throws IllegalArgumentException
     * for a bad index and IllegalStateException while another page is still open.
     */
    @Implementation
    protected fun openPage(i: Int): PdfRenderer.Page =
        Shadow.newInstance(PdfRenderer.Page::class.java,
            arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType), arrayOf(real, i))

    /**
     * Leaves the file descriptor open, unlike Android's renderer, which closes the descriptor it
     * was given when it is closed.
     */
    @Implementation
    protected fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPage {
    private lateinit var doc: PDDocument
    private var index = 0
    private var w = 0f
    private var h = 0f

    @Implementation
    protected fun __constructor__(r: PdfRenderer, i: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(r).doc
        index = i
        val p = doc.getPage(i)
        // 與 Android 相同：單位是點（1/72 吋），已套上頁面旋轉。
        val box = p.cropBox
        val turn = p.rotation % 180 != 0
        w = if (turn) box.height else box.width
        h = if (turn) box.width else box.height
    }

    @Implementation
    protected fun getWidth(): Int = w.toInt()

    @Implementation
    protected fun getHeight(): Int = h.toInt()

    // 畫滿整張 bitmap（clip、transform 都是 null 的用法），疊在它原有的像素上。
    @Implementation
    protected fun render(bmp: Bitmap, clip: Rect?, m: Matrix?, mode: Int) {
        val bw = bmp.width
        val bh = bmp.height
        val px = IntArray(bw * bh)
        bmp.getPixels(px, 0, bw, 0, 0, bw, bh)
        val img = BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB)
        img.setRGB(0, 0, bw, bh, px, 0, bw)
        val g = img.createGraphics()
        g.drawImage(PDFRenderer(doc).renderImage(index, bw / w, ImageType.ARGB), 0, 0, bw, bh, null)
        g.dispose()
        img.getRGB(0, 0, bw, bh, px, 0, bw)
        bmp.setPixels(px, 0, bw, 0, 0, bw, bh)
    }

    @Implementation
    protected fun close() = Unit
}
