/*
 * Sends documents or text to a desktop app over local HTTP. parse turns a scanned QR URL into a
 * Target holding host, port and key. connect trades the key for a session cookie, and upload and
 * clip send that cookie with each request. Each request opens its own connection, sends
 * Connection: close and disconnects when done. remember and last store the Target as the same URL
 * form, so a stored entry goes through parse's checks again.
 */
package com.quatato.docscan

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * PcLink —— 與「掃碼進電腦」桌面端互通的用戶端。
 *
 * 掃桌面端的 QR 取得位址與金鑰，之後就能把所選的文件、或一段文字，經區網 HTTP
 * 送到那台電腦。
 *
 * 金鑰從 URL 的 query 取出、以百分比解碼後才用；所以這裡存的是「還原後的原文」，
 * 送出時再重新編碼一次。先用格式篩過金鑰，不合格式的就不發請求。
 */
object PcLink {

    private const val UA = "DocScan/1 (Android)"
    /**
     * matches() needs the whole key to fit, 8 to 128 characters from this set, so a key containing
     * a space is rejected.
     */
    private val KEY_RE = Regex("[A-Za-z0-9._~+/=-]{8,128}")

    init {
        // Runs on first use of PcLink and changes a JVM-wide property, which turns off connection
        // reuse for every HttpURLConnection in the process.
        System.setProperty("http.keepAlive", "false")
    }

    data class Target(val host: String, val port: Int, val key: String) {
        val base get() = "http://" + (if (':' in host) "[$host]" else host) + ":" + port

        /** 給人看的位址（不含金鑰） */
        val where get() = if (port == 80) host else "$host:$port"
    }

    class Denied(msg: String) : IOException(msg)

    /**
     * 把 QR 裡的網址（或手打的同一串）還原成 Target。格式不對一律 null —— 呼叫端
     * 拿到 null 就當這顆不是我們的 QR。
     */
    fun parse(raw: String?): Target? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        return try {
            // 沒寫 scheme 的位址照常補上 http://。
            val uri = URI(if ("://" in s) s else "http://$s")
            // A null scheme or any scheme other than http is rejected, including https.
            if (uri.scheme?.lowercase()?.let { it != "http" } ?: true) return null
            val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
            val rawQuery = uri.rawQuery.orEmpty()
            // Only the first k parameter counts, and its value is percent-decoded. A raw '+'
            // becomes a space and then fails KEY_RE, so a '+' in the key must arrive as %2B. A
            // missing k gives an empty string, which also fails.
            val k = rawQuery.split('&')
                .map { it.split('=', limit = 2) }
                .firstOrNull { it[0] == "k" }
                ?.getOrNull(1)
                ?.let { URLDecoder.decode(it, "UTF-8") }
                .orEmpty()
            if (!k.matches(KEY_RE)) return null
            // 沒有 port 就落回標準埠 80。
            Target(host.trim('[', ']'), if (uri.port > 0) uri.port else 80, k)
        } catch (_: Throwable) {
            // Malformed URIs, bad escapes and other failures all become null, as they do for a bad
            // format.
            null
        }
    }

    private fun open(t: Target, path: String, method: String, cookie: String?): HttpURLConnection =
        (URL(t.base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            instanceFollowRedirects = false   // 302 要靠自己讀
            connectTimeout = 6000
            readTimeout = 30000
            useCaches = false
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Connection", "close")
            if (cookie != null) setRequestProperty("Cookie", "sid=" + cookie)
        }

    /** 把回應讀成 JSON；讀不到或不是 JSON 就給空物件。 */
    private fun body(c: HttpURLConnection): JSONObject {
        val text = try {
            // For status 400 and above, the body is on errorStream, and inputStream would throw
            // instead.
            val s = if (c.responseCode >= 400) c.errorStream else c.inputStream
            s?.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: Throwable) { null }
        return try {
            JSONObject(text.orEmpty())
        } catch (_: Throwable) {
            JSONObject()
        }
    }

    /** 持有該碼即授權 → 302 帶回工作階段 cookie。403 ＝ 碼不是它的。 */
    fun connect(t: Target): String {
        // The key is kept decoded, so it is encoded again here.
        val c = open(t, "/?k=" + URLEncoder.encode(t.key, "UTF-8"), "GET", null)
        try {
            when (c.responseCode) {
                403 -> throw Denied("電腦不讓進：這個 QR Code 不是這台電腦的")
                302 -> Unit
                else -> throw IOException("對方不是「掃碼進電腦」（HTTP " + c.responseCode + "）")
            }
            // The status line appears with a null key, and equals returns false for it, so it is
            // skipped.
            val cookie = c.headerFields.entries
                .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                .flatMap { it.value }
                .firstNotNullOfOrNull { Regex("^sid=([^;]+)").find(it)?.groupValues?.get(1) }
            return cookie ?: t.key   // 找不到 cookie 就退回用金鑰
        } finally {
            c.disconnect()
        }
    }

    /**
     * 串流上傳 —— 不把整個檔讀進記憶體，以 fixedLengthStreamingMode(size) 送出。
     *
     * @param onProgress 已送出的位元組數（給 UI 的進度條用）
     * @throws Denied 對方回 403
     * @throws InterruptedException [isCanceled] 回真時
     */
    fun upload(
        t: Target, cookie: String, name: String, size: Long, input: InputStream,
        onProgress: (Long) -> Unit, isCanceled: () -> Boolean,
    ): String {
        // URLEncoder writes spaces as '+', and these are rewritten to %20; a real '+' is already
        // %2B. For example, "a b+.pdf" becomes a%20b%2B.pdf.
        val path = "/api/up?dir=&name=" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        val c = open(t, path, "PUT", cookie)
        try {
            c.doOutput = true
            // The input must yield exactly size bytes, or the connection fails the request.
            c.setFixedLengthStreamingMode(size)
            c.setRequestProperty("Content-Type", "application/octet-stream")
            c.outputStream.use { out ->
                val buf = ByteArray(1 shl 18)
                var sent = 0L
                while (true) {
                    // Cancel is checked before every read, so a blocked read can delay it.
                    if (isCanceled()) throw InterruptedException()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    sent += n
                    onProgress(sent)
                }
            }
            val code = c.responseCode
            if (code == 403) throw Denied("電腦不讓進：連線已失效，請重新掃 QR Code")
            val j = body(c)
            if (code != 200) throw IOException(j.optString("error").ifEmpty { "上傳失敗（HTTP " + code + "）" })
            // The server may store the file under a different name, and that name is preferred.
            return j.optString("name").ifEmpty { name }
        } finally {
            c.disconnect()
        }
    }

    /**
     * 送進對方剪貼簿；文字最多取前 100000 個字元。
     */
    fun clip(t: Target, cookie: String, text: String) {
        // take counts UTF-16 characters, so the UTF-8 body can be several times larger in bytes.
        val bytes = text.take(100_000).toByteArray(Charsets.UTF_8)
        val c = open(t, "/api/clip", "POST", cookie)
        try {
            c.doOutput = true
            c.setFixedLengthStreamingMode(bytes.size)
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            c.outputStream.use { it.write(bytes) }
            val code = c.responseCode
            if (code == 403) throw Denied("電腦不讓進：連線已失效，請重新掃 QR Code")
            if (code != 200) throw IOException(body(c).optString("error").ifEmpty { "HTTP $code" })
        } finally {
            c.disconnect()
        }
    }

    // ── 僅存在本機的設定（連過的位址，給「改用上次的」用）─────────────

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("pclink", Context.MODE_PRIVATE)

    /** 記住的 Target。格式不對的紀錄回 null，不丟出去炸 UI。 */
    fun last(c: Context): Target? = parse(prefs(c).getString("url", null))

    /**
     * Saves base plus the encoded key, which is the same URL shape that parse accepts.
     */
    fun remember(c: Context, t: Target) =
        prefs(c).edit().putString("url", t.base + "/?k=" + URLEncoder.encode(t.key, "UTF-8")).apply()

    fun forget(c: Context) = prefs(c).edit().remove("url").apply()
}
