package com.quatato.docscan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesJobsTest {
    private val root: File get() = Environment.getExternalStorageDirectory()

    @Before fun files() {
        JobsC.resetLic()
        // Robolectric 開始時沒有外部儲存；Environment.isExternalStorageManager() 要讀第一個。再給所有檔案存取權。
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(JobsC.app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        File(root, "Docs/Old").mkdirs()
        File(root, "Docs/Old/note.txt").writeText("deep note")
        JobsC.image(File(root, "photo.png"))
        JobsC.pdf(File(root, "big.pdf"))
        File(root, "memo.txt").writeText("memo line")
        File(root, "clip.mp4").writeBytes(ByteArray(40000))
    }

    private fun names(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { JobsC.row(list, it).findViewById<TextView>(R.id.name).text.toString() }

    private fun tap(list: RecyclerView, name: String) = JobsC.row(list, names(list).indexOf(name)).performClick()

    // 15. 檔案總管：清單、類型、排序、搜尋、子資料夾搜尋、開啟
    @Test fun explorer() = with(JobsC) {
        val a = Robolectric.buildActivity(FilesActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.list)
        val tb = a.findViewById<Toolbar>(R.id.toolbar)
        assertEquals(View.GONE, a.findViewById<View>(R.id.permBox).visibility)
        assertEquals(listOf("Docs", "big.pdf", "clip.mp4", "memo.txt", "photo.png"), names(list))
        assertTrue(row(list, 3).findViewById<TextView>(R.id.info).text.startsWith(Info.size(9) + "　"))

        val chips = a.findViewById<ChipGroup>(R.id.typeChips)
        fun chip(t: String) = (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.text == t }.performClick()
        chip("📕 PDF")
        assertEquals(listOf("Docs", "big.pdf"), names(list))
        chip("全部")
        menu(tb, "最大在前")
        assertEquals(listOf("Docs") + root.listFiles()!!.filter { it.isFile }.sortedByDescending { it.length() }.map { it.name }, names(list))

        menu(tb, "🔍 搜尋")
        val q = a.findViewById<EditText>(R.id.searchText)
        q.setText("MEM")
        assertEquals(listOf("memo.txt"), names(list))
        q.setText("note")
        a.findViewById<View>(R.id.btnDeep).performClick()
        until("deep search") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("note.txt"), names(list))
        assertTrue(row(list, 0).findViewById<TextView>(R.id.info).text.startsWith("📁 /Docs/Old　"))
        a.findViewById<View>(R.id.btnCloseSearch).performClick()

        tap(list, "photo.png")
        val img = shadowOf(a).nextStartedActivity
        assertEquals(PageActivity::class.java.name, img.component!!.className)
        assertEquals(listOf(File(root, "photo.png").path), img.getStringArrayListExtra("files"))
        tap(list, "big.pdf")
        val pdf = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name to Intent.ACTION_VIEW, pdf.component!!.className to pdf.action)
        assertEquals("application/pdf", pdf.type)
        tap(list, "memo.txt")
        val txt = shadowOf(a).nextStartedActivity
        assertEquals(TextActivity::class.java.name, txt.component!!.className)
        val t = Robolectric.buildActivity(TextActivity::class.java, txt).setup().get()
        until("text") { t.findViewById<TextView>(R.id.text).text.toString() == "memo line" }
    }

    // 15. 從收藏夾進檔案總管挑檔案收藏，回到收藏夾切到收到的分頁
    @Test fun pickIntoFavourites() = with(JobsC) {
        val fav = Robolectric.buildActivity(FavActivity::class.java).setup().get()
        menu(fav.findViewById(R.id.toolbar), "＋ 匯入")
        pick(dialog("從哪裡匯入？"), "從檔案總管挑")
        val req = shadowOf(fav).nextStartedActivityForResult
        val a = Robolectric.buildActivity(FilesActivity::class.java, req.intent).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.list)
        assertEquals(listOf(false, true, false, true, true),
            names(list).indices.map { row(list, it).findViewById<CheckBox>(R.id.check).visibility == View.VISIBLE })
        tap(list, "big.pdf"); tap(list, "memo.txt")
        menu(a.findViewById(R.id.toolbar), "加入收藏")
        until("import") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(Fav.Kind.PDF.ordinal, shadowOf(a).resultIntent.getIntExtra("tab", -1))
        shadowOf(fav).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(a).resultIntent)
        val tabs = fav.findViewById<TabLayout>(R.id.tabs)
        assertEquals(Fav.Kind.PDF.ordinal, tabs.selectedTabPosition)
        assertEquals(listOf("圖片（0）", "PDF（1）", "TXT（1）"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
    }
}
