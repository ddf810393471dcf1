/*
 * Orders entries A→Z by file name, ignoring case.
 */
package com.quatato.docscan

import kotlin.comparisons.compareValues

/** Case-insensitive A→Z. */
class RefreshByName : Comparator<FilesActivity.Entry> {
    override fun compare(o1: FilesActivity.Entry, o2: FilesActivity.Entry): Int {
        // Both names are lowercased first, so "A.pdf" sorts before "b.pdf".
        return compareValues(o1.file.name.lowercase(), o2.file.name.lowercase())
    }
}
