/*
 * Words that start with '.' or '?' are dropped before the command is matched, so unlike RouterOS a
 * .tag is never echoed back, and address-list print returns every row whatever query words follow
 * it.
 */
package com.pririnix.sentinel.stubs

// Stands in for a MikroTik router's RouterOS API service (TCP 8728) for MikroTikApiClient: length-prefixed
// words and sentences, /login with a plain password, /system/resource/print from this host's own figures, and a
// firewall address list that /ip/firewall/address-list/add fills and /ip/firewall/address-list/print reads back.
// Any other command gets a !trap, as RouterOS answers an unknown path.

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class RouterOsApiServer(private val user: String, private val password: String) : Closeable {
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    private val addressList = CopyOnWriteArrayList<Map<String, String>>()

    init {
        Thread {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                Thread { s.use { runCatching { serve(it.getInputStream(), it.getOutputStream()) } } }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun serve(input: InputStream, out: OutputStream) {
        var loggedIn = false
        while (true) {
            val words = readSentence(input)
            val attrs = words.drop(1).filter { it.startsWith("=") }
                .associate { it.substring(1).substringBefore('=') to it.substring(1).substringAfter('=', "") }
            when {
                words[0] == "/login" && attrs["name"] == user && attrs["password"] == password -> { loggedIn = true; send(out, "!done") }
                words[0] == "/login" -> { send(out, "!trap", "=message=invalid user name or password (6)"); send(out, "!done") }
                !loggedIn -> { send(out, "!fatal", "=message=not logged in"); return }
                words[0] == "/system/resource/print" -> { send(out, "!re", *resourceWords()); send(out, "!done") }
                words[0] == "/ip/firewall/address-list/add" && !attrs["list"].isNullOrBlank() && !attrs["address"].isNullOrBlank() -> {
                    val id = "*${addressList.size + 1}"
                    addressList += mapOf(".id" to id, "list" to attrs["list"]!!, "address" to attrs["address"]!!, "comment" to attrs["comment"].orEmpty())
                    send(out, "!done", "=ret=$id")
                }
                words[0] == "/ip/firewall/address-list/print" -> {
                    addressList.forEach { row -> send(out, "!re", *row.map { (k, v) -> "=$k=$v" }.toTypedArray()) }
                    send(out, "!done")
                }
                else -> { send(out, "!trap", "=message=no such command or directory (${words[0]})"); send(out, "!done") }
            }
        }
    }

    private fun resourceWords(): Array<String> {
        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val up = File("/proc/uptime").readText().substringBefore('.').toLong()
        // The version and board-name words give this host's kernel version and hostname rather
        // than a RouterOS release and board model, and the uptime is read from the host's /proc
        // rather than from the router's boot.
        return arrayOf(
            "=uptime=${up / 86400}d${up % 86400 / 3600}h${up % 3600 / 60}m${up % 60}s",
            "=version=${System.getProperty("os.version")}",
            "=cpu-load=${(os.cpuLoad * 100).toInt().coerceIn(0, 100)}",
            "=free-memory=${os.freeMemorySize}", "=total-memory=${os.totalMemorySize}",
            "=board-name=${File("/proc/sys/kernel/hostname").readText().trim()}"
        )
    }

    private fun send(out: OutputStream, vararg words: String) {
        val buf = ByteArrayOutputStream()
        for (w in words) {
            val b = w.toByteArray()
            // One byte below 0x80, else two bytes with the top bits 10 (words here stay under 0x4000).
            if (b.size < 0x80) buf.write(b.size) else { buf.write(0x80 or (b.size shr 8)); buf.write(b.size and 0xFF) }
            buf.write(b)
        }
        buf.write(0)
        out.write(buf.toByteArray()); out.flush()
    }

    private fun readSentence(input: InputStream): List<String> {
        val words = mutableListOf<String>()
        while (true) {
            val b0 = input.read().also { if (it < 0) throw EOFException() }
            val len = when {
                b0 < 0x80 -> b0
                b0 < 0xC0 -> (b0 and 0x3F) shl 8 or input.read()
                b0 < 0xE0 -> (b0 and 0x1F) shl 16 or (input.read() shl 8) or input.read()
                else -> error("word too long for this stand-in")
            }
            if (len == 0) return words
            words += String(input.readNBytes(len))
        }
    }

    override fun close() = server.close()
}
