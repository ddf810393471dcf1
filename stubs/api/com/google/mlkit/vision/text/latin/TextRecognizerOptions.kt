// Stand-in (stubs/) for ML Kit's latin.TextRecognizerOptions: picks tesseract's eng (TextRecognition.kt).
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    companion object { @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions() }
}
