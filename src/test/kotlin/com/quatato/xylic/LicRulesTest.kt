/*
 * Tests LicRules.decide, which turns a kind, an expiry date, a block status, the current time, the
 * last successful online check and the first-seen time t0 into a LicMode with a day count. It also
 * tests effectiveNow and the UTC text helpers. The decide helper defaults the last check to now
 * and always passes t0.
 */
package com.quatato.xylic

import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LicRulesTest {
    private val t0 = Instant.parse("2024-05-01T00:00:00Z")
    private val day = 86400L
    private fun decide(kind: String?, exp: String?, now: Instant, lastOk: Instant? = now, blocked: String? = null) =
        LicRules.decide(kind, exp?.let { LocalDate.parse(it) }, blocked, now, lastOk, t0)

    @Test fun firstRunGraceAndBlocked() {
        // With no license, the mode is Pending up to exactly three days after t0 and NeedOnline
        // one second later. A clock earlier than t0 stays Pending.
        assertEquals(LicMode.Pending to 0, decide(null, null, t0.plusSeconds(3 * day), null))
        assertEquals(LicMode.NeedOnline to 0, decide(null, null, t0.plusSeconds(3 * day + 1), null))
        assertEquals(LicMode.Pending, decide(null, null, t0.minusSeconds(10 * day), null).first)
        // 封鎖蓋過一切欄位
        assertEquals(LicMode.Revoked to 0, decide("full", null, t0, blocked = "revoked"))
        assertEquals(LicMode.Suspended to 0, decide(null, null, t0.plusSeconds(9 * day), null, "suspended"))
    }

    @Test fun trialCountsTaiwanDays() {
        // 2024-05-01T15:59:59Z 是台灣 5/1 23:59:59，16:00Z 已是 5/2
        val late = Instant.parse("2024-05-01T15:59:59Z")
        // Days left are counted in UTC+8 calendar days. Three days before expiry gives 3, and the
        // expiry day itself gives 0.
        assertEquals(LicMode.Trial to 3, decide("trial", "2024-05-04", late, null))
        assertEquals(LicMode.Trial to 0, decide("trial", "2024-05-01", late, null))
        // One second later it is already the next local day, so the trial is Expired with -1.
        assertEquals(LicMode.Expired to -1, decide("trial", "2024-05-01", late.plusSeconds(1), null))
        // A trial with no expiry date is Expired.
        assertEquals(LicMode.Expired to 0, decide("trial", null, t0))
    }

    @Test fun planOfflineAndExpiry() {
        val now = t0.plusSeconds(30 * day)
        // Full needs an online check within 14 days. Exactly 14 days passes, 500 ms more does not,
        // and a null last check counts as too long.
        assertEquals(LicMode.OfflineTooLong, decide("full", null, now, null).first)
        assertEquals(LicMode.Full, decide("full", null, now, now.minusSeconds(14 * day)).first)
        assertEquals(LicMode.OfflineTooLong, decide("full", null, now, now.minusSeconds(14 * day).minusMillis(500)).first)
        // 過期又離線太久 → 報離線
        assertEquals(LicMode.OfflineTooLong, decide("plan", "2024-05-01", now, null).first)
        // A plan that expired 30 days ago reports -30, and a plan that expires today reports 0.
        // Gift counts its remaining days the same way, and an unknown kind is treated as Plan.
        assertEquals(LicMode.PlanExpired to -30, decide("plan", "2024-05-01", now))
        assertEquals(LicMode.Plan to 0, decide("plan", "2024-05-31", now))
        assertEquals(LicMode.Gift to 5, decide("gift", "2024-06-05", now))
        assertEquals(LicMode.Plan to 0, decide("whatever", null, now))
    }

    @Test fun effectiveNowNeverGoesBack() {
        val later = t0.plusSeconds(100)
        // effectiveNow returns the latest of its three arguments, ignoring nulls, so setting the
        // clock back never lowers it.
        assertEquals(later, LicRules.effectiveNow(t0, later, null))
        assertEquals(later, LicRules.effectiveNow(t0, null, later))
        assertEquals(later, LicRules.effectiveNow(later, t0, t0))
    }

    @Test fun utcTextRoundTrip() {
        val t = Instant.parse("2024-05-01T12:34:56.789Z")
        // fmt drops the fractional seconds. parseUtc accepts only that exact Z form and returns
        // null for fractions, offsets, invalid months and non-strings.
        assertEquals("2024-05-01T12:34:56Z", LicRules.fmt(t))
        assertEquals(Instant.parse("2024-05-01T12:34:56Z"), LicRules.parseUtc(LicRules.fmt(t)))
        for (bad in listOf("2024-05-01T12:34:56.789Z", "2024-13-01T00:00:00Z", "2024-05-01T12:34:56+08:00", 5, null))
            assertNull("$bad", LicRules.parseUtc(bad))
    }
}
