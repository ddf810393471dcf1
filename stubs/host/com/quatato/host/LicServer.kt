// Stand-in for the licence server (LicRules.URL): answers every licence request as a server that
// knows no licence for this device. It always refuses; it never returns a licence or any other status.
package com.quatato.host

import com.quatato.xylic.LicRules
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant

class LicServer {
    private var server: HttpServer? = null

    /** 在 127.0.0.1 上開始；回傳給 -Dlic.url 的網址。 */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            ex.use {
                it.requestBody.readBytes()
                if (it.requestMethod != "POST") reply(it, 405, "")
                else reply(it, 200, """{"status":"none","server_time":"${LicRules.fmt(Instant.now())}"}""")
            }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/api/v1/license"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}

/** -Dlic.port（預設任一空埠）；印出網址，給 App 的 -Dlic.url。 */
fun main() {
    println(LicServer().start((System.getProperty("lic.port") ?: "0").toInt()))
    Thread.currentThread().join()
}
