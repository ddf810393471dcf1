// Stand-in for the PC-side「掃碼進電腦」receiver that PcLink/PcSender talk to: a small HTTP server
// speaking PcLink's protocol, storing what it gets in one folder.
package com.quatato.host

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64

class PcReceiver {
    private var server: HttpServer? = null
    private val sessions = HashSet<String>()   // 只有一條處理執行緒

    /** 在 127.0.0.1 上開始收；port 0 ＝ 任一空埠。回傳 QR 裡的網址 http://127.0.0.1:PORT/?k=KEY */
    fun start(dir: File, key: String, port: Int = 0): String {
        dir.mkdirs()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> ex.use { handle(it, dir, key) } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/?k=" + URLEncoder.encode(key, "UTF-8")
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange, dir: File, key: String) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val op = ex.requestMethod + " " + ex.requestURI.path
        if (op == "GET /") {
            if (q["k"] != key) return reply(ex, 403, "")
            val sid = token()
            sessions += sid
            ex.responseHeaders.add("Set-Cookie", "sid=$sid; Path=/")
            ex.responseHeaders.add("Location", "/")
            return reply(ex, 302, "")
        }
        val sid = Regex("(?:^|;\\s*)sid=([^;]+)").find(ex.requestHeaders.getFirst("Cookie").orEmpty())
        if (sid == null || sid.groupValues[1] !in sessions) return reply(ex, 403, "")
        when (op) {
            "PUT /api/up" -> {
                val f = free(dir, File(q["name"].orEmpty()).name)
                ex.requestBody.use { i -> f.outputStream().use { i.copyTo(it) } }
                reply(ex, 200, JSONObject().put("name", f.name).toString())
            }
            "POST /api/clip" -> {
                File(dir, "clipboard.txt").writeBytes(ex.requestBody.readBytes())
                reply(ex, 200, "{}")
            }
            else -> reply(ex, 404, "")
        }
    }

    // 同名就改成「a (2).pdf」「a (3).pdf」…
    private fun free(dir: File, name: String): File {
        val base = name.substringBeforeLast('.')
        var f = File(dir, name)
        var n = 2
        while (f.exists()) f = File(dir, "$base (${n++})" + name.substring(base.length))
        return f
    }
}

internal fun token(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(12).also { SecureRandom().nextBytes(it) })

internal fun reply(ex: HttpExchange, code: Int, body: String) {
    val b = body.toByteArray()
    if (b.isNotEmpty()) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.responseHeaders.set("Connection", "close")   // 每次回完就關連線：照實說，用戶端才不會重用
    ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
    if (b.isNotEmpty()) ex.responseBody.write(b)
}

/**
 * -Dpc.dir（收件資料夾，預設 target/pc）、-Dpc.key（預設隨機）、-Dpc.port（預設 8765）；
 * 印出網址，並把它畫成 QR Code 存到 -Dcodescanner.image（預設 target/pc-qr.png）。
 */
fun main() {
    val url = PcReceiver().start(
        File(System.getProperty("pc.dir") ?: "target/pc"),
        System.getProperty("pc.key") ?: token(),
        (System.getProperty("pc.port") ?: "8765").toInt()
    )
    val png = File(System.getProperty("codescanner.image") ?: "target/pc-qr.png")
    png.absoluteFile.parentFile.mkdirs()
    MatrixToImageWriter.writeToPath(QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 400, 400), "PNG", png.toPath())
    println(url)
    println("QR Code: ${png.absolutePath}")
    Thread.currentThread().join()
}
