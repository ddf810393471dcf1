package com.quatato.docscan

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class FileOrderTest {
    private fun e(name: String, dir: Boolean = false, size: Long = 0, time: Long = 0) =
        FilesActivity.Entry(File(name), dir, size, time)
    private val items = listOf(e("b.txt", size = 5, time = 2), e("Zed", true, time = 5), e("A.pdf", size = 5, time = 1),
        e("c.jpg", size = 7, time = 2), e("apple", true, time = 1))
    private fun order(c: Comparator<FilesActivity.Entry>) = items.sortedWith(c).map { it.file.name }

    @Test fun refreshSortsFoldersFirstThenKeyThenName() {
        fun refresh(base: Comparator<FilesActivity.Entry>) = order(RefreshDirsFirst().then(RefreshThenByName(base)))
        assertEquals(listOf("apple", "Zed", "A.pdf", "b.txt", "c.jpg"), refresh(RefreshByName()))
        assertEquals(listOf("Zed", "apple", "b.txt", "c.jpg", "A.pdf"), refresh(RefreshByTimeDescending()))
        assertEquals(listOf("apple", "Zed", "c.jpg", "A.pdf", "b.txt"), refresh(RefreshBySizeDescending()))
    }

    @Test fun deepSearchFoldersFirstThenName() {
        assertEquals(listOf("apple", "Zed", "A.pdf", "b.txt", "c.jpg"), order(DeepSearchThenByName(DeepSearchDirsFirst())))
    }
}
