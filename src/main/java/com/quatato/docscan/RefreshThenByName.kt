package com.quatato.docscan

import kotlin.comparisons.compareValues

/**
 * Put a base comparator first, then sort by name as a tie-breaker.
 * Example: RefreshThenByName(RefreshByTimeDescending())
 * => newest first, then A→Z for items with same time.
 */
class RefreshThenByName(
    private val base: Comparator<FilesActivity.Entry>
) : Comparator<FilesActivity.Entry> {
    override fun compare(o1: FilesActivity.Entry, o2: FilesActivity.Entry): Int {
        // Names are compared only when base returns 0; "Zed" and "zed" still tie, returning 0.
        val c = base.compare(o1, o2)
        if (c != 0) return c
        return compareValues(o1.file.name.lowercase(), o2.file.name.lowercase())
    }
}
