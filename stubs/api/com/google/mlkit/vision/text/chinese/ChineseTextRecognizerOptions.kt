// Stand-in (stubs/) for ML Kit's ChineseTextRecognizerOptions: picks the Chinese tesseract languages (TextRecognition.kt).
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    class Builder { fun build() = ChineseTextRecognizerOptions() }
}
