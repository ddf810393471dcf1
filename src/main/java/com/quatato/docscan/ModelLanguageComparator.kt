/*
 * Sorts translation remote models alphabetically by language code, using natural ordering of their
 * language values.
 */
package com.quatato.docscan

import com.google.mlkit.nl.translate.TranslateRemoteModel

class ModelLanguageComparator : Comparator<TranslateRemoteModel> {
    override fun compare(a: TranslateRemoteModel, b: TranslateRemoteModel): Int {
        return compareValues(a.language, b.language)
    }
}
