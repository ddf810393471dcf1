package com.quatato.docscan

import android.widget.TextView
import com.quatato.host.LicServer
import com.quatato.xylic.LicMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LicenceJobsTest {
    private val server = LicServer()

    @Before fun start() { JobsC.resetLic(); System.setProperty("lic.url", server.start()) }
    @After fun stop() { server.stop(); System.clearProperty("lic.url"); JobsC.resetLic() }

    // 16. 第一次使用放行；從沒連上授權伺服器又過了寬限期就擋下並說明
    @Test fun allowAndLock() = with(JobsC) {
        val a = Robolectric.buildActivity(FavActivity::class.java).setup().get()
        menu(a.findViewById(R.id.toolbar), "＋ 匯入")
        dialog("從哪裡匯入？").dismiss()
        assertEquals(LicMode.Pending, LicHook.gate(a).mode)

        File(a.filesDir, "license/docscan.state").writeText("""{"firstSeen":"2020-01-01T00:00:00Z"}""")
        resetLic()
        menu(a.findViewById(R.id.toolbar), "＋ 匯入")
        val d = dialog("需要連網啟用試用")
        assertTrue(message(d).endsWith("\n\n" + LicHook.LOCKED_NOTE))
        ok(d)
        assertEquals(LicenseActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    // 16. 授權頁：申請碼；重新檢查 → 授權伺服器替身說沒有這支手機的授權，仍是第一次使用的狀態
    @Test fun licencePage() = with(JobsC) {
        val a = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        val g = LicHook.gate(a)
        assertTrue(g.identity.code.isNotBlank())
        assertEquals(g.identity.code, a.findViewById<TextView>(R.id.code).text.toString())
        a.findViewById<TextView>(R.id.btnCheck).performClick()
        until("check") { a.findViewById<TextView>(R.id.msg).text.toString() == "伺服器上沒有這支手機的授權" }
        assertEquals(LicMode.Pending, g.mode)
        assertEquals("正在啟用試用", a.findViewById<TextView>(R.id.headline).text.toString())
    }
}
