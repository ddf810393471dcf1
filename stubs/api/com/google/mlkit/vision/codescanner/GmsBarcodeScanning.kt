// Stand-in (stubs/) for Google code scanner (com.google.mlkit.vision.codescanner). A camera stand-in:
// startScan() decodes with ZXing the QR code in the image file named by the system property
// codescanner.image; without one it fails, as a scanner that can't open does.
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.IOException

class GmsBarcodeScannerOptions private constructor() {
    // 只讀 QR Code（呼叫端只要這種）；自動縮放在這裡無事可做
    class Builder {
        fun setBarcodeFormats(format: Int, vararg more: Int) = this
        fun enableAutoZoom() = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> = try {
        val path = System.getProperty("codescanner.image") ?: throw IOException("No camera: codescanner.image is not set")
        val bmp = BitmapFactory.decodeFile(path) ?: throw IOException("Cannot read $path")
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val r = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        Tasks.forResult(Barcode(r.text))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
