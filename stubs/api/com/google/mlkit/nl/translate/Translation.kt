// Stand-in (stubs/) for ML Kit translation (com.google.mlkit.nl.translate). No translation engine is at
// hand, so translate(text) gives the text back marked with its language pair, e.g. "[en→zh] Hello".
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options.source, options.target)
}

class TranslatorOptions private constructor(internal val source: String, internal val target: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator internal constructor(private val source: String, private val target: String) {
    /**
     * Completes at once with the marked text whether or not downloadModelIfNeeded ran; ML Kit's
     * Translator fails the task while a needed model is not downloaded.
     */
    fun translate(text: String): Task<String> = Tasks.forResult("[$source→$target] $text")

    // 兩種語言都記為已下載
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
        val mgr = RemoteModelManager.getInstance()
        // The conditions are passed on but RemoteModelManager here ignores them and marks the
        // model at once, whereas ML Kit waits until they hold before downloading.
        for (l in listOf(source, target)) mgr.download(TranslateRemoteModel.Builder(l).build(), conditions)
        return Tasks.forResult(null)
    }

    fun close() {}
}

object TranslateLanguage {
    private val codes = ("af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl gu he hi hr ht hu id is it ja ka kn ko " +
        "lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th tl tr uk ur vi zh").split(' ').toSet()

    /** "fr", "pt-BR" → "pt"; null for a language ML Kit does not translate. */
    fun fromLanguageTag(tag: String): String? = tag.substringBefore('-').lowercase().takeIf { it in codes }
}

class TranslateRemoteModel private constructor(val language: String) : RemoteModel() {
    class Builder(private val language: String) { fun build() = TranslateRemoteModel(language) }
    override fun equals(other: Any?) = other is TranslateRemoteModel && other.language == language
    override fun hashCode() = language.hashCode()
}
