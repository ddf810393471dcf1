/*
 * Turns license fields and clocks into a gate decision: decide checks server blocks, then the
 * no-license first-run window, then trial dates, then offline grace and plan expiry, using twDate
 * for the Taiwan calendar day. effectiveNow keeps time from moving backwards, while fmt and
 * parseUtc write and read second-precision UTC strings.
 */
package com.quatato.xylic

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

// 授權閘門規則。
// 內部時鐘一律 UTC；過期/贈送日期以台灣日（UTC+8，無夏令時）判定；試用看台灣日。

object LicRules {
    const val LIC_RULES = 2                         // 規則版本（隨請求送出）
    const val OFFLINE_GRACE_DAYS = 14               // 離線容忍（日）
    const val FIRST_RUN_GRACE_DAYS = 3              // 從未連過：首次啟動後 3 天再擋
    const val CHECK_HOURS = 6                       // 重查間隔（時）
    const val URL = "https://lic.example/api/v1/license"
    const val DEFAULT_SHOP_URL = "https://shop.example/"      // 預設商店
    const val DEFAULT_SHOP_TEXT = "方案與價格請見官網"
    const val REBIND_URL = "https://lic.example/rebind" // 換機入口
    const val LINE_URL = "https://line.me/ti/p/~example-id"
    const val LINE_ID = "example-id"
    // 公開金鑰（僅驗章用）
    val KEYS: Map<String, ByteArray> = mapOf(
        "main" to hex("c1710db7312b6f13a3993271ce7e4753f5431b860427205e8b98bca94c0ccad7"),
        "trial" to hex("1e1ee228c60ceb30948b97c6ccd90dcc8f84e4d0b214568f4b6d08b05e24981a"),
    )

    fun hex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    // UTC → 台灣日
    fun twDate(utc: Instant): LocalDate =
        utc.plusSeconds(28800).atOffset(ZoneOffset.UTC).toLocalDate()

    // 時間只進不退：取 now、上次看到、server 時間中最晚者
    fun effectiveNow(now: Instant, lastSeen: Instant?, server: Instant?): Instant {
        // Example: device 10:00, lastSeen 12:00 and server 11:00 give 12:00; a server time of
        // 13:00 would win instead.
        var n = now
        if (lastSeen != null && lastSeen > n) n = lastSeen   // 倒撥 → 夾回上次看到
        if (server != null && server > n) n = server          // 答案能前推才前推
        return n
    }

    // 授權決策：回傳模式與剩餘天數
    fun decide(kind: String?, expires: LocalDate?, blocked: String?,
               now: Instant, lastOk: Instant?, firstSeen: Instant): Pair<LicMode, Int> {
        fun secs(a: Instant, b: Instant) = Duration.between(a, b).toMillis() / 1000.0
        // A block outranks every other state, including a running trial or an unexpired plan.
        if (blocked == "revoked") return LicMode.Revoked to 0
        if (blocked == "suspended") return LicMode.Suspended to 0
        if (kind == null)
            // With no license kind, the mode is Pending up to 259200 seconds after firstSeen
            // (inclusive) and NeedOnline after that; days left is 0 either way.
            return (if (secs(firstSeen, now) <= FIRST_RUN_GRACE_DAYS * 86400) LicMode.Pending else LicMode.NeedOnline) to 0
        // The eight-hour shift means 16:00 UTC already counts as the next Taiwan day.
        val tw = twDate(now)
        if (kind == "trial") {
            if (expires == null) return LicMode.Expired to 0
            // Days left can be negative: an end date two days back gives -2 with Expired, while on
            // the end date itself dl is 0 and the mode is still Trial.
            val dl = ChronoUnit.DAYS.between(tw, expires).toInt()
            return (if (tw > expires) LicMode.Expired else LicMode.Trial) to dl
        }
        // 從未成功連線或離線超過寬限 → 擋
        if (lastOk == null || secs(lastOk, now) > OFFLINE_GRACE_DAYS * 86400)
            // The limit is 14 × 86400 = 1,209,600 seconds, and it is checked before expiry, so
            // even an unexpired plan stops after that long offline.
            return LicMode.OfflineTooLong to 0
        var dl = 0
        if (expires != null) {
            dl = ChronoUnit.DAYS.between(tw, expires).toInt()
            if (tw > expires) return LicMode.PlanExpired to dl
        }
        return when (kind) {
            "gift" -> LicMode.Gift to dl
            "full" -> LicMode.Full to dl
            else -> LicMode.Plan to dl
        }
    }

    fun fmt(t: Instant): String = t.truncatedTo(ChronoUnit.SECONDS).toString() // yyyy-MM-ddTHH:mm:ssZ

    // 只接受秒級 ISO-8601 UTC 字串；其餘回 null
    fun parseUtc(s: Any?): Instant? = try {
        (s as? String)?.takeIf { it.matches(Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z$")) }
            ?.let { Instant.parse(it) }
    } catch (e: Exception) {
        // Instant.parse can still reject text the pattern lets through, such as month 13, and that
        // also yields null.
        null
    }
}
