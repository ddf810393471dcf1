/*
 * Orders entries by time value, largest first.
 */
package com.quatato.docscan

import kotlin.comparisons.compareValues

/** Newest first. */
class RefreshByTimeDescending : Comparator<FilesActivity.Entry> {
    override fun compare(o1: FilesActivity.Entry, o2: FilesActivity.Entry): Int {
        // Swapped arguments reverse natural order, so the larger time sorts ahead.
        return compareValues(o2.time, o1.time)
    }
}
