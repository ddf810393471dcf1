// Stand-in (stubs/) for ML Kit's com.google.mlkit.vision.common.InputImage: a bitmap or an image file
// with its size, handed to the text recognition stand-in (TextRecognizer), which runs tesseract on it.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(internal val bitmap: Bitmap?, internal val file: File?, val width: Int, val height: Int) {
    companion object {
        /** rotationDegrees is kept as ML Kit's signature has it; callers pass 0 and nothing is rotated. */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, null, bitmap.width, bitmap.height)

        /** A file: Uri is read in place; any other Uri is copied to a temp file first. Not an image → IOException. */
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val f = if (uri.scheme == "file") File(uri.path!!) else File.createTempFile("mlkit", ".img").also { t ->
                t.deleteOnExit()
                (context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri"))
                    .use { i -> t.outputStream().use { i.copyTo(it) } }
            }
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, o)
            if (o.outWidth <= 0 || o.outHeight <= 0) throw IOException("Not an image: $uri")
            return InputImage(null, f, o.outWidth, o.outHeight)
        }
    }
}
