// Stands in for WHOIS servers (RFC 3912, TCP 43): one line in, text out, then close. With [referTo]
// set it acts as IANA's whois.iana.org, answering with the query's TLD and a "refer:" line naming the
// registry's server; without it, it is that registry, answering from its [records] or "No match".
package com.pririnix.sentinel.stubs

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class WhoisStub(private val referTo: String? = null, private val records: Map<String, String> = emptyMap()) : AutoCloseable {
    private val socket = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    val address = "127.0.0.1:${socket.localPort}"

    init {
        thread(isDaemon = true, name = "whois-stub") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.use { c ->
                    c.soTimeout = 5000
                    val query = c.getInputStream().bufferedReader().readLine()?.trim().orEmpty().lowercase()
                    c.getOutputStream().write(answer(query).replace("\n", "\r\n").toByteArray(Charsets.UTF_8))
                }
            }
        }
    }

    private fun answer(q: String): String = when {
        q.isEmpty() -> "% Error: empty query\n"
        referTo != null -> "% IANA WHOIS server (stand-in)\n\nrefer:        $referTo\n\ndomain:       ${q.substringAfterLast('.').uppercase()}\nwhois:        $referTo\n"
        else -> records[q]?.let { "% Registry WHOIS (stand-in)\n$it\n" } ?: "No match for \"${q.uppercase()}\".\n"
    }

    override fun close() = socket.close()
}
