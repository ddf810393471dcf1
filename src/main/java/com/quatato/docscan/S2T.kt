package com.quatato.docscan

import android.content.Context
import android.icu.text.Transliterator

/** 簡體轉繁體，交給 Android 內建的 ICU（Hans-Hant）。 */
class S2T private constructor() {

    private val t = Transliterator.getInstance("Hans-Hant")

    // Called from background threads; one transliterator is shared, so calls take turns.
    @Synchronized
    fun convert(s: String): String = t.transliterate(s)

    companion object {
        private val one by lazy { S2T() }

        fun get(c: Context): S2T = one
    }
}
