// Stands in for the speed-test server (speed.cloudflare.com): HTTPS GET /__down?bytes=N streams N
// bytes; POST /__up reads the whole upload and answers with the byte count it received.
package com.pririnix.sentinel.stubs

import com.sun.net.httpserver.HttpsServer

class SpeedTestStub : AutoCloseable {
    private val server: HttpsServer = LoopbackTls.httpsServer { ex ->
        when (ex.requestURI.path) {
            "/__down" -> {
                val n = Regex("(?:^|&)bytes=(\\d+)").find(ex.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toLongOrNull()
                    ?.coerceAtMost(100_000_000L) ?: 0L
                ex.sendResponseHeaders(200, if (n == 0L) -1 else n)
                ex.responseBody.use { out ->
                    val chunk = ByteArray(65_536); var left = n
                    while (left > 0) { val k = minOf(left, chunk.size.toLong()).toInt(); out.write(chunk, 0, k); left -= k }
                }
            }
            "/__up" -> {
                var total = 0L; val buf = ByteArray(65_536)
                ex.requestBody.use { inp -> while (true) { val r = inp.read(buf); if (r < 0) break; total += r } }
                LoopbackTls.reply(ex, 200, """{"received":$total}""")
            }
            else -> LoopbackTls.reply(ex, 404, "")
        }
    }

    val baseUrl = LoopbackTls.baseUrl(server)

    override fun close() = server.stop(0)
}
