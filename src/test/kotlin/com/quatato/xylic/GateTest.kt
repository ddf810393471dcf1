/*
 * Tests Gate, which keeps a product's license mode in files under a folder and takes its current
 * time from an injected clock. gate() builds and starts a new Gate on the same folder each time,
 * so one instance can read what an earlier one saved. fetch builds the result of one server check.
 * apply turns that result into a mode change, saved files and a user message.
 */
package com.quatato.xylic

import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GateTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * This is a var so tests can move time. The clock lambda reads it on every call.
     */
    private var now = Instant.parse("2024-05-01T00:00:00Z")
    private val id = Identity("HW", "SYS", "AAAA-BBBB-CC", 0, "A")
    private fun gate() = Gate("docscan", "1.0", tmp.root, id, clock = { now }).apply { start() }
    private fun fetch(status: String, reached: Boolean = true, f: Fetch.() -> Unit = {}) =
        Fetch().apply { this.reached = reached; this.status = status; f() }

    @Test fun firstRunGraceSurvivesRestartAndClockRollback() {
        assertEquals(LicMode.Pending, gate().mode)
        // This is one second past the three-day first-run grace.
        now = now.plusSeconds(3 * 86400 + 1)
        // The existing comment means firstSeen is read back from the state file rather than
        // recomputed, so the new Gate already sees the expired grace.
        val g = gate()   // firstSeen 由狀態檔讀回，不重算
        assertEquals(LicMode.NeedOnline, g.mode); assertTrue(g.locked)
        // Setting the clock back five days must not reopen the grace: the mode stays NeedOnline.
        now = now.minusSeconds(5 * 86400)   // 倒撥時鐘
        assertEquals(LicMode.NeedOnline, g.evaluate())
    }

    @Test fun serverTimeReanchorsClock() {
        val g = gate()
        val server = now.plusSeconds(4 * 86400)
        // The server time, four days ahead, becomes the gate's current time. That is past the
        // grace, so the mode turns NeedOnline even though the status is none.
        g.apply(fetch("none") { serverUtc = server })
        assertEquals(server, g.nowUtc())
        assertEquals(LicMode.NeedOnline, g.mode)
    }

    @Test fun statusesOfApply() {
        val g = gate()
        // none keeps Pending. An unknown status is echoed in the message unless an error text is
        // given, which then replaces it.
        assertEquals("伺服器上沒有這支手機的授權", g.apply(fetch("none")))
        assertEquals(LicMode.Pending, g.mode)
        assertEquals("授權伺服器回報：weird", g.apply(fetch("weird")))
        assertEquals("授權伺服器回報：壞了", g.apply(fetch("weird") { error = "壞了" }))
        g.apply(fetch("suspended"))
        assertEquals(LicMode.Suspended, g.mode)
        // A placeholder license file is written so the test can see revoked delete it.
        val lic = File(tmp.root, "docscan.lic").apply { writeText("x.y") }
        g.apply(fetch("revoked"))
        assertFalse(lic.exists())
        assertEquals(LicMode.Revoked, gate().mode)   // 重開仍封鎖
    }

    @Test fun okBlobFromForeignKeyIsRefused() {
        val g = gate()
        // The token is signed with a key pair made in XyLicenseTest. Gate refuses it as a
        // signature mismatch, writes no license file and leaves the mode as it was.
        val blob = XyLicenseTest.token("""{"v":1,"key":"main","product":"docscan","hw":"HW","kind":"full"}""", XyLicenseTest.main)
        assertEquals("伺服器給的授權驗不過（簽章不符），請與我們聯絡", g.apply(fetch("ok") { this.blob = blob }))
        assertFalse(File(tmp.root, "docscan.lic").exists())
        assertEquals(LicMode.Pending, g.mode)
    }

    @Test fun unreachedStampsLastTry() {
        val g = gate()
        assertTrue(g.dueForCheck())
        // When the server is not reached, apply returns the error text, stores it as lastMessage
        // and records the attempt. The next check becomes due exactly six hours later.
        assertEquals("連不上", g.apply(fetch("", false) { error = "連不上" }))
        assertEquals("連不上", g.lastMessage)
        now = now.plusSeconds(6 * 3600 - 1)
        assertFalse(g.dueForCheck())
        now = now.plusSeconds(1)
        assertTrue(g.dueForCheck())
    }

    @Test fun shopFields() {
        val g = gate()
        // These are the shop defaults before any server reply.
        assertEquals("https://shop.example/", g.shopUrl)
        assertEquals("方案與價格請見官網", g.shopText)
        // 18 + 282 gives 300 characters, the longest URL accepted.
        val ok = "https://a.example/" + "x".repeat(282)   // 300 字
        g.apply(fetch("none") { shopUrl = ok; shopText = "字".repeat(40) })
        assertEquals(ok, g.shopUrl); assertEquals("字".repeat(40), g.shopText)
        // An http URL, a 301-character URL and a 41-character text are each refused, and the
        // earlier values are kept.
        for (u in listOf("http://b.example/", ok + "x")) {
            g.apply(fetch("none") { shopUrl = u; shopText = "字".repeat(41) })
            assertEquals(ok, g.shopUrl); assertEquals("字".repeat(40), g.shopText)
        }
        // The https check ignores case, and an empty text keeps the previous text.
        g.apply(fetch("none") { shopUrl = "HTTPS://c.example/"; shopText = "" })
        assertEquals("HTTPS://c.example/", g.shopUrl); assertEquals("字".repeat(40), g.shopText)
    }
}
