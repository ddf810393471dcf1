/*
 * Posts the product, identity fields, app version and rule version as JSON and copies the reply
 * into a Fetch. reached is set to true only after a JSON body has been parsed, even for status
 * codes of 400 and above; otherwise error holds a readable message, either for unparseable replies
 * or for connection failures.
 */
package com.quatato.xylic

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

// 同步 POST（HttpURLConnection）；預設 timeout 8s。呼叫端必須在背景執行緒。
object XyHttp {
    fun fetch(
        identity: Identity,
        product: String,
        appVer: String,
        url: String = LicRules.URL,
        timeoutMs: Int = 8000,
    ): Fetch {
        val f = Fetch()
        try {
            val body = JSONObject()
                .put("product", product)
                .put("hw", identity.hw)
                .put("sys", identity.sys)
                .put("weak", identity.weak)
                .put("app_ver", appVer)
                .put("lic_rules", LicRules.LIC_RULES)
                .toString().toByteArray(Charsets.UTF_8)
            val conn = URL(url).openConnection() as HttpURLConnection
            val j = try {
                conn.requestMethod = "POST"
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-Agent", "Xingyu-$product/$appVer")
                conn.outputStream.use { it.write(body) }
                // Error replies are read from errorStream, so a JSON body sent with a 4xx or 5xx
                // code is still parsed.
                val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
                val text = stream.use { it.readBytes() }.toString(Charsets.UTF_8)
                JSONObject(text)
            } finally {
                // Disconnect runs whether or not the exchange succeeded.
                conn.disconnect()
            }
            f.reached = true
            // Missing or non-string fields become empty strings, and a missing or malformed
            // server_time leaves serverUtc null.
            f.status = j.opt("status") as? String ?: ""
            f.blob = j.opt("license") as? String ?: ""
            f.error = j.opt("error") as? String ?: ""
            f.serverUtc = LicRules.parseUtc(j.opt("server_time"))
            val shop = j.opt("shop") as? JSONObject
            // Without a shop object, shopUrl and shopText keep whatever values Fetch starts with.
            if (shop != null) {
                f.shopUrl = shop.opt("url") as? String ?: ""
                f.shopText = shop.opt("text") as? String ?: ""
            }
        } catch (e: JSONException) {
            f.error = "授權伺服器的回應看不懂"
        } catch (e: Exception) {
            // 連不上（斷網／DNS／timeout）
            f.error = "連不上授權伺服器（${e.javaClass.simpleName}）"
        }
        return f
    }
}
