/*
 * Runs one product's license state machine. start loads the state file and calls evaluate. apply
 * folds a server reply into the stored state and license file, then calls evaluate itself.
 * evaluate re-derives mode and daysLeft from the verified payload and the recorded times. Those
 * times pass through nowUtc, which combines the clock with the stored lastSeen and serverTime. The
 * JSON state map and the .lic file are shared by every method and written through a
 * temp-file-then-move step. start should run first so that mode and the text helpers reflect what
 * is on disk.
 */
package com.quatato.xylic

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/**
 * 授權心臟：狀態機 + 第一次啟動 + 定期重檢。每個產品共用，不用自己寫。
 * 時間全走 serverUtc 校準（LicRules）；產品本身不存授權 blob（Gate 自己存）。
 */
class Gate(
    val product: String,
    val appVer: String,
    dir: File,
    val identity: Identity,
    trialAllowed: Boolean = true,  // false = 只認 main 一把 key
    private val device: String = "手機",  // 「這支」怎麼說：手機/電腦——頁面文案用，別寫死
    private val clock: () -> Instant = { Instant.now() },
) {
    init {
        // Runs before the file fields are initialized, so later writes into dir have a folder to
        // land in.
        dir.mkdirs()
    }

    // Holds the license blob exactly as received; evaluate deletes it when it fails verification.
    private val licFile: File = File(dir, "$product.lic")
    private val stateFile: File = File(dir, "$product.state")
    // 可信驗章公鑰；不給試用時只認 main
    private val pubkeys = if (trialAllowed) LicRules.KEYS else mapOf("main" to LicRules.KEYS.getValue("main"))

    // Stays empty until loadState runs, and the next loadState replaces anything written into it
    // before that.
    private var state = JSONObject()
    var payload: JSONObject? = null; private set
    var daysLeft = 0; private set

    var mode = LicMode.Pending; private set
    var lastMessage = ""; private set

    val hasLicFile: Boolean
        get() = licFile.exists()

    val locked: Boolean
        get() = mode.locked

    // ---- 狀態檔（原子寫入；讀不到就重來）----
    private fun readTime(k: String): Instant? = LicRules.parseUtc(state.opt(k))
    private fun writeTime(k: String, v: Instant) { state.put(k, LicRules.fmt(v)) }

    private fun writeAtomic(f: File, text: String) {
        // The text goes to a sibling .tmp file first and is then moved over the target, so the
        // target is never written in place.
        val tmp = File(f.path + ".tmp"); tmp.writeText(text, Charsets.UTF_8)
        Files.move(tmp.toPath(), f.toPath(),
            StandardCopyOption.REPLACE_EXISTING)
    }

    private fun loadState() {
        // Any read or parse failure, such as a missing file or bad JSON, starts from an empty map,
        // which drops every stored time and the blocked flag.
        state = try { JSONObject(stateFile.readText(Charsets.UTF_8)) } catch (e: Exception) { JSONObject() }
        // firstSeen is set only once, from the raw clock, and reaches disk only when a later
        // saveState runs.
        if (readTime("firstSeen") == null) writeTime("firstSeen", clock())
    }

    private fun saveState() {
        // On failure, the in-memory state still governs the rest of this session.
        try { writeAtomic(stateFile, state.toString()) } catch (e: Exception) { /* 寫不進：本次會話有效 */ }
    }

    /** 測試用：直接寫入時間欄位並存檔 */
    internal fun setTimeForTest(k: String, v: Instant) { writeTime(k, v); saveState() }

    // ---- 以下給產品層用 ----

    fun start() { loadState(); evaluate() }

    /** 目前可信時間（下限防回撥） */
    fun nowUtc(): Instant = LicRules.effectiveNow(clock(), readTime("lastSeen"), readTime("serverTime"))

    /** 讀 payload 裡的字串欄位，沒有就 null */
    fun p(k: String): String? = when (val v = payload?.opt(k)) {
        is String -> v; else -> null
    }

    /** 重算狀態 */
    fun evaluate(): LicMode {
        // Cleared first so that a missing or rejected license never leaves an earlier payload in
        // place.
        payload = null
        if (licFile.exists()) {
            payload = try {
                // An exception thrown during verification is treated the same as a rejected
                // license.
                val r = XyLicense.check(licFile.readText(Charsets.US_ASCII), pubkeys, product, identity.hw, identity.sys)
                r.payload
            } catch (e: Exception) { null }
            // A rejected license is removed from disk, so hasLicFile turns false.
            if (payload == null) licFile.delete()
        }
        val now = nowUtc()
        // Recording lastSeen on every evaluation gives nowUtc its floor the next time.
        writeTime("lastSeen", now)
        saveState()
        // An unparseable expires value becomes null instead of aborting the evaluation.
        val exp = p("expires")?.let { try { XyLicense.date(it) } catch (e: Exception) { null } }
        val (m, d) = LicRules.decide(p("kind"), exp, state.opt("blocked") as? String,
            now, readTime("lastOk"), readTime("firstSeen") ?: now)
        mode = m; daysLeft = d
        return mode
    }

    /** 該主動拉信了嗎？（從沒試拉過、或離上次試拉 ≥6 小時） */
    fun dueForCheck(): Boolean {
        val lt = readTime("lastTry") ?: return true
        // Compares against the raw clock, not nowUtc. For example, lastTry at 00:00 and a clock of
        // 05:59 gives 21540 s, below 21600, so the result is false; at 06:00 it becomes true.
        return Duration.between(lt, clock()).seconds >= 6 * 3600
    }

    /** 收到回報後呼叫：帶了就安裝；不帶也不清空現況。回傳給人看的一句話 */
    fun apply(r: Fetch): String {
        var msg: String
        // Recorded even when the server was unreachable, so dueForCheck waits six hours either
        // way.
        writeTime("lastTry", clock())
        if (!r.reached) {
            msg = r.error
        } else {
            // A server time updates both serverTime and lastSeen, which nowUtc then uses.
            r.serverUtc?.let { writeTime("serverTime", it); writeTime("lastSeen", it) }
            // 購買連結：只收 https:// 且不過長的
            val u = r.shopUrl
            // The URL is lowercased only for the prefix check; the original string is what gets
            // stored.
            if (u.lowercase().startsWith("https://") && u.length <= 300) state.put("shopUrl", u)
            // Empty text or text over 40 characters is ignored, keeping the previous value.
            if (r.shopText.length in 1..40) state.put("shopText", r.shopText)
            when (r.status) {
                "ok" -> {
                    // The blob is verified before anything is written, so a reply that fails
                    // verification leaves the stored license untouched.
                    val x = XyLicense.check(r.blob, pubkeys, product, identity.hw, identity.sys)
                    if (x.payload != null) {
                        try { writeAtomic(licFile, r.blob) } catch (e: Exception) { /* 存不進：這次記體，下次再拉 */ }
                        // Clearing blocked lifts an earlier suspended or revoked state; lastOk
                        // uses the raw clock.
                        writeTime("lastOk", clock()); state.remove("blocked")
                        msg = "已確認授權"
                    } else { msg = "伺服器給的授權驗不過（${x.why}），請與我們聯絡" }
                }
                "none" -> msg = "伺服器上沒有這支${device}的授權"
                "suspended" -> { state.put("blocked", "suspended"); writeTime("lastOk", clock()); msg = "這份授權目前暫停使用" }
                "revoked" -> { state.put("blocked", "revoked"); licFile.delete(); msg = "這份授權已停止使用" }
                else -> msg = "授權伺服器回報：${r.error.ifEmpty { r.status }}"
            }
        }
        // evaluate re-reads the license file from disk, so the resulting mode follows what was
        // actually stored.
        lastMessage = msg; saveState(); evaluate()
        return msg
    }

    // ---- app 文案用的現成片段 ----
    val shopUrl: String get() { val u = state.opt("shopUrl") as? String; return if (u != null && u.lowercase().startsWith("https://")) u else LicRules.DEFAULT_SHOP_URL }
    // A missing or empty stored text falls back to the default.
    val shopText: String get() { val t = state.opt("shopText") as? String; return if (!t.isNullOrEmpty()) t else LicRules.DEFAULT_SHOP_TEXT }
    // Returns an empty string when the payload has neither label nor kind.
    val planLabel: String get() = p("label") ?: p("kind") ?: ""

    /** 「試用中，還剩 N 天」(daysLeft<=0 → 「試用今天到期」)：shortStatus/headline 共用,改字改這裡。 */
    private fun trialLeft(): String =
        if (daysLeft > 0) "試用中，還剩 $daysLeft 天" else "試用今天到期"

    // The when covers every LicMode, so a new mode must also be added here, in headline and in
    // body.
    fun shortStatus(): String = when (mode) {
        LicMode.Pending -> "授權：尚未啟用試用"
        LicMode.Trial -> trialLeft()
        LicMode.Gift -> "授權：重灌優待版"
        // The licensee is appended in parentheses only when to is non-empty.
        LicMode.Full -> { val to = p("to")?.takeIf { it.isNotEmpty() }; "授權：買斷版${to?.let { "（$it）" } ?: ""}" }
        LicMode.Plan -> { "授權：${planLabel}${p("expires")?.let { "（到 $it）" } ?: ""}" }
        LicMode.Expired -> "⚠ 試用已到期"
        LicMode.PlanExpired -> "⚠ 授權已到期"
        LicMode.Suspended -> "⚠ 授權已暫停"
        LicMode.Revoked -> "⚠ 授權已停止使用"
        LicMode.OfflineTooLong -> "⚠ 太久沒連上授權伺服器"
        LicMode.NeedOnline -> "⚠ 需要連網啟用試用"
    }

    fun headline(): String = when (mode) {
        LicMode.Pending -> "正在啟用試用"
        LicMode.Trial -> trialLeft()
        LicMode.Gift -> "重灌優待版"
        LicMode.Full -> "買斷版"
        LicMode.Plan -> planLabel
        LicMode.Expired -> "試用期已結束"
        LicMode.PlanExpired -> "授權已到期"
        LicMode.Suspended -> "授權目前暫停使用"
        LicMode.Revoked -> "授權已停止使用"
        LicMode.OfflineTooLong -> "需要連網確認授權"
        LicMode.NeedOnline -> "需要連網啟用試用"
    }

    /** 顯示門關頁的說明；且記得在 app 裡放一個打開 shopUrl 的按鈕 */
    fun body(): String {
        // The purchase hint is used only by Trial and Expired; every other mode replaces it.
        var s = "購買後綁定這支$device。\n$shopText（見下方按鈕）。"
        var who = ""; var vid = ""
        p("to")?.let { if (it.isNotEmpty()) who = "授權給：$it\n" }
        // A missing id shows as an empty license number.
        vid = p("id") ?: ""
        s = when (mode) {
            LicMode.Pending -> "第一次使用會向授權伺服器登記 30 天試用。\n連不上網路的話可以先用 3 天。"
            LicMode.Trial -> (p("expires")?.let { "試用到 $it，" } ?: "") + "試用期間所有功能都可以用。\n$s"
            LicMode.Gift -> who + "授權編號：$vid"
            LicMode.Full -> who + "授權編號：$vid\n綁定這支$device，不限使用期限。"
            // daysLeft is whatever the most recent evaluate produced.
            LicMode.Plan -> who + "授權編號：$vid" + (p("expires")?.let { "\n有效期限到 $it（還剩 $daysLeft 天）" } ?: "")
            LicMode.Expired -> s + "\n付款後按「重新檢查」就會生效。"
            LicMode.PlanExpired -> "「$planLabel」已在 ${p("expires")} 到期。\n續約後按「重新檢查」就會生效。"
            LicMode.Suspended -> "這份授權目前已暫停使用，請與我們聯絡。"
            LicMode.Revoked -> "這份授權已移到其他裝置，或已停止使用。\n需要的話請與我們聯絡。"
            LicMode.OfflineTooLong -> "已經 14 天沒有連上授權伺服器。\n請連上網路後按「重新檢查」。"
            LicMode.NeedOnline -> "需要連上網路才能啟用 30 天試用。\n請連上網路後按「重新檢查」。"
        }
        return s
    }
}
