/*
 * Orders entries by size, largest first.
 */
package com.quatato.docscan

import kotlin.comparisons.compareValues

/** Biggest first. */
class RefreshBySizeDescending : Comparator<FilesActivity.Entry> {
    override fun compare(o1: FilesActivity.Entry, o2: FilesActivity.Entry): Int {
        // Swapped arguments reverse the order: size 10 against 5 returns negative, putting 10
        // first.
        return compareValues(o2.size, o1.size)
    }
}
