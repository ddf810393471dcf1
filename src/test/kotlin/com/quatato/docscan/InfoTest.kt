package com.quatato.docscan

import org.junit.Assert.assertEquals
import org.junit.Test

class InfoTest {
    @Test fun sizeUnitBoundaries() {
        val want = listOf(-1L to "不明", 0L to "0 B", 1023L to "1023 B", 1024L to "1.0 KB", 1536L to "1.5 KB",
            1048576L to "1.00 MB", 5L * 1048576 + 10486 to "5.01 MB")
        assertEquals(want, want.map { it.first to Info.size(it.first) })
    }
}
