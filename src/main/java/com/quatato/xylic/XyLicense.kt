/*
 * Verifies a license token made of two base64url parts joined by one dot, a UTF-8 JSON payload and
 * its signature, against a map of named public keys, and derives short request codes from hardware
 * and system ids. check runs its steps in a fixed order and returns at the first failure, with a
 * null payload and a message in why. Only a token passing every step returns its payload with an
 * empty why. The signature covers the raw decoded body bytes and is verified before any field
 * except key is used.
 */
package com.quatato.xylic

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONObject

/**
 * Token 驗章。
 * 憑證 TOKEN = base64url(JSON)+"."+base64url(Ed25519簽名)。
 */
object XyLicense {

    /**
     * Inclusive limit on the issued-to-expires gap for trial-key tokens: 31 days apart passes, 32
     * fails.
     */
    const val TRIAL_MAX_DAYS = 31

    /**
     * Checks shape only; LocalDate.parse still rejects impossible values such as month 13.
     */
    private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    class Result(val payload: JSONObject?, val why: String)

    private fun decodeBase64(s: String): ByteArray =
        Base64.getUrlDecoder().decode(s)

    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // 領取碼：4-4-2
    private const val CODE_ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    /**
     * Hashes "hw|sysId" and maps each of the first 10 digest bytes modulo the 31-character
     * alphabet; for example byte 0xFF is 255, 255 % 31 = 7, giving '9'.
     */
    fun requestCode(hw: String, sysId: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest("$hw|$sysId".toByteArray(Charsets.US_ASCII))
        val chars = (0 until 10).map { i -> CODE_ALPHABET[(h[i].toInt() and 0xFF) % CODE_ALPHABET.length] }.joinToString("")
        return chars.substring(0, 4) + "-" + chars.substring(4, 8) + "-" + chars.substring(8)
    }

    /**
     * Non-string or badly shaped values throw IllegalArgumentException, and impossible dates throw
     * from parse; callers catch Exception for both.
     */
    fun date(v: Any?): LocalDate {
        val s = v as? String ?: throw IllegalArgumentException()
        if (!DATE.matches(s)) throw IllegalArgumentException()
        return LocalDate.parse(s)
    }
    /**
     * Numbers, booleans and JSON null read as null, so they never equal an expected string.
     */
    private fun str(p: JSONObject, k: String): String? = p.opt(k) as? String
    private fun isNull(p: JSONObject, k: String): Boolean = !p.has(k) || p.isNull(k)

    /**
     * @param pubkeys  { key 名 -> 公鑰位元組 }
     * @return Result(payload, why)  why 有值=失敗；成功時 why=""
     */
    fun check(
        text: String,
        pubkeys: Map<String, ByteArray>,
        product: String,
        hw: String,
        sysId: String
    ): Result {
        val parts: List<String>
        val body: ByteArray
        val sig: ByteArray
        try {
            // A token with more than one dot splits into more than two parts and is rejected.
            parts = text.trim().split(".")
            if (parts.size != 2) return Result(null, "格式錯誤")
            body = decodeBase64(parts[0])
            sig = decodeBase64(parts[1])
        } catch (e: Exception) {
            return Result(null, "格式錯誤")
        }
        val p: JSONObject
        val keyRaw: Any
        try {
            // The REPORT decoder turns invalid UTF-8 into a format error instead of replacing
            // bytes.
            val json = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body)).toString()
            p = JSONObject(json)
            if (!p.has("key")) return Result(null, "格式錯誤")
            keyRaw = p.get("key")
        } catch (e: Exception) {
            return Result(null, "格式錯誤")
        }
        // A non-string key value is treated like an unknown key.
        val key = keyRaw as? String
        val pub = if (key != null) pubkeys[key] else null
        if (pub == null) return Result(null, "不認得的簽章鑰")

        if (!XyEd25519.verify(pub, body, sig)) return Result(null, "簽章不符")
        // v must be an Int equal to 1; a string "1" fails.
        if (p.opt("v") !is Int || p.opt("v") != 1) return Result(null, "版本不符")
        if (str(p, "product") != product) return Result(null, "產品不符")

        val kind = str(p, "kind")
        // The trial key may sign only kind trial, with expires 0 to TRIAL_MAX_DAYS days after
        // issued. The main key rejects null, empty or trial kinds, and other key names skip kind
        // checks.
        if (keyRaw == "trial") {
            if (kind != "trial") return Result(null, "試用鑰只能簽試用")
            val days: Long
            try {
                days = ChronoUnit.DAYS.between(date(p.opt("issued")), date(p.opt("expires")))
            } catch (e: Exception) {
                return Result(null, "日期格式錯誤")
            }
            if (days < 0 || days > TRIAL_MAX_DAYS) return Result(null, "試用天數超過上限")
        } else if (keyRaw == "main" && (kind == null || kind == "" || kind == "trial")) {
            // 正式鑰不能簽試用或空種類
            return Result(null, "正式鑰不能簽這種種類")
        }

        // An expires field, when present and not null, must still be a valid date for every key.
        if (!isNull(p, "expires")) {
            try { date(p.opt("expires")) } catch (e: Exception) { return Result(null, "日期格式錯誤") }
        }
        if (str(p, "hw") != hw) return Result(null, "硬體碼不符")
        // sys must match for gift tokens and whenever the token carries a non-null sys, so a gift
        // token without sys fails.
        if ((kind == "gift" || !isNull(p, "sys")) && str(p, "sys") != sysId) {
            return Result(null, "系統碼不符")
        }
        return Result(p, "")
    }
}
