// Stand-in (stubs/) for ML Kit's KoreanTextRecognizerOptions: picks the Korean tesseract languages (TextRecognition.kt).
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class KoreanTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder { fun build() = KoreanTextRecognizerOptions() }
}
