package com.quatato.docscan

import android.net.Uri
import com.quatato.docscan.Fav.Kind
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FavRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun classifyExtensionBeforeMime() {
        val cases = listOf(
            "x.PDF" to null to Kind.PDF, "x.txt" to "image/png" to Kind.TXT, "x.heic" to null to Kind.IMAGE,
            "x.mp4" to "video/mp4" to null, "x.mp4" to "application/pdf" to Kind.PDF,
            "x.mp4" to "image/svg+xml" to null, "x.svg" to "image/png" to Kind.IMAGE,
            "x.abcdef" to "text/plain" to Kind.TXT, "x.abcdef" to null to null,
            null to "IMAGE/WEBP" to Kind.IMAGE, null to "image/svg+xml" to null,
        )
        for ((q, want) in cases) assertEquals("$q", want, Fav.classify(q.second, q.first))
    }

    @Test fun cleanCollapsesAndFallsBack() {
        assertEquals("a_b_c", Fav.clean("a/:b\u0001c"))
        assertEquals("x", Fav.clean(" .x. "))
        assertEquals("收藏", Fav.clean("..."))
        assertEquals(60, Fav.clean("字".repeat(70)).length)
    }

    @Test fun newFileNumbersAndRenameKeepsExt() {
        val a = Fav.newFile(ctx, Kind.IMAGE, "scan").apply { writeText("a") }
        assertEquals("scan.jpg", a.name)
        val b = Fav.newFile(ctx, Kind.IMAGE, "scan").apply { writeText("b") }
        assertEquals("scan (2).jpg", b.name)
        assertEquals("scan (3).jpg", Fav.newFile(ctx, Kind.IMAGE, "scan").name)
        assertSame(a, Fav.rename(a, "scan"))   // 同名不加編號
        val c = Fav.rename(a, " 新/名 ")!!
        assertEquals("新_名.jpg" to "a", c.name to c.readText())
        assertEquals("新_名 (2).jpg", Fav.rename(b, "新_名")?.name)
    }

    @Test fun importUriByKind() {
        fun src(name: String) = tmp.newFile(name).apply { writeBytes(byteArrayOf(1, 2, 3)) }.let(Uri::fromFile)
        assertEquals(Kind.PDF, Fav.importUri(ctx, src("doc.pdf"), null, "doc.pdf"))
        assertEquals(Kind.IMAGE, Fav.importUri(ctx, src("p.jpeg"), "image/jpeg", "p.jpeg"))
        assertEquals(Kind.IMAGE, Fav.importUri(ctx, src("blob"), "image/png", null))
        assertNull(Fav.importUri(ctx, src("m.mp4"), "video/mp4", "m.mp4"))
        assertEquals(listOf("doc.pdf"), Fav.list(ctx, Kind.PDF).map { it.name })
        assertEquals(setOf("p.jpg", "圖片.png"), Fav.list(ctx, Kind.IMAGE).map { it.name }.toSet())
        assertArrayEquals(byteArrayOf(1, 2, 3), Fav.list(ctx, Kind.IMAGE)[0].readBytes())
        assertEquals(0, Fav.count(ctx, Kind.TXT))
    }
}
