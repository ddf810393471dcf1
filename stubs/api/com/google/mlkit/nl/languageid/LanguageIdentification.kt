// Stand-in (stubs/) for ML Kit language identification (com.google.mlkit.nl.languageid): hands on to
// com.optimaize.languagedetector; a best guess under the confidence threshold (default 0.5) gives "und".
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import kotlin.concurrent.thread

object LanguageIdentification {
    fun getClient(options: LanguageIdentificationOptions) = LanguageIdentifier(options.threshold)
}

class LanguageIdentificationOptions private constructor(internal val threshold: Float) {
    class Builder {
        private var threshold = 0.5f
        fun setConfidenceThreshold(f: Float) = apply { threshold = f }
        fun build() = LanguageIdentificationOptions(threshold)
    }
}

private val detector by lazy {
    LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(LanguageProfileReader().readAllBuiltIn()).build()
}

class LanguageIdentifier internal constructor(private val threshold: Float) {
    /** The code of the likeliest language ("en", "fr", "ja"…), or "und"; worked out off the calling thread. */
    fun identifyLanguage(text: String): Task<String> {
        val tcs = TaskCompletionSource<String>()
        thread(isDaemon = true) {
            try {
                val best = detector.getProbabilities(CommonTextObjectFactories.forDetectingShortCleanText().forText(text))
                    .maxByOrNull { it.probability }
                tcs.setResult(if (best == null || best.probability < threshold) "und" else best.locale.language)
            } catch (e: Exception) { tcs.setException(e) }
        }
        return tcs.task
    }

    fun close() {}
}
