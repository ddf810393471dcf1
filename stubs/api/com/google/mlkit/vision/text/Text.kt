// Stand-in (stubs/) for ML Kit's com.google.mlkit.vision.text.Text: the recognised text as blocks, lines,
// elements (words) and symbols, each with its text and box, as the TextRecognizer stand-in fills them in.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?, val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?, val symbols: List<Symbol>)
    class Symbol(val text: String, val boundingBox: Rect?)
}
