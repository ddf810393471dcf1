package com.quatato.docscan

import kotlin.comparisons.compareValues

/** Always list folders before files. */
class RefreshDirsFirst : Comparator<FilesActivity.Entry> {
    override fun compare(o1: FilesActivity.Entry, o2: FilesActivity.Entry): Int {
        // Booleans order false before true, so negating isDir places folders ahead.
        return compareValues(!o1.isDir, !o2.isDir)   // folders first
    }
}
