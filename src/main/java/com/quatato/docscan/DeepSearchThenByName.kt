/*
 * Orders entries by the wrapped comparator first, falling back to lowercased file name only on
 * ties.
 */
package com.quatato.docscan

import kotlin.comparisons.compareValues

/** Tie-break: keep the base order, then name A→Z. */
class DeepSearchThenByName(
    private val base: Comparator<FilesActivity.Entry>
) : Comparator<FilesActivity.Entry> {
    override fun compare(o1: FilesActivity.Entry, o2: FilesActivity.Entry): Int {
        val c = base.compare(o1, o2)
        if (c != 0) return c
        // Lowercasing puts "a.txt" before "B.txt".
        return compareValues(o1.file.name.lowercase(), o2.file.name.lowercase())
    }
}
