// Stand-in (stubs/) for ML Kit's Barcode: what the code scanner stand-in (GmsBarcodeScanning.kt) read.
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?) {
    companion object { const val FORMAT_QR_CODE = 256 }
}
