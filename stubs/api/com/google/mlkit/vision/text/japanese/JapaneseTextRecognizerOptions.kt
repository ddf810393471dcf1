// Stand-in (stubs/) for ML Kit's JapaneseTextRecognizerOptions: picks the Japanese tesseract languages (TextRecognition.kt).
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder { fun build() = JapaneseTextRecognizerOptions() }
}
