/*
 * Sends one payload to a host and port and formats whatever comes back for display. send checks
 * the target, turns the payload into bytes (hex via parseHex, or UTF-8 text), hands them to
 * sendTcp or sendUdp, then renders any reply with printable and hexDump. Every outcome, failures
 * included, comes back as a message string. A TCP read first waits up to the first-reply timeout,
 * shortens to the idle gap after each chunk, and ends at end of stream or 64 KB. UDP takes a
 * single datagram.
 */
package com.pririnix.sentinel.engine.wan

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.PortUnreachableException
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Raw TCP/UDP packet crafter: sends one text or hex payload and shows what comes back, as text and
 * as a hex dump. Blocking; every wait is bounded.
 */
object RawSocketTool {
    /**
     * Bounds the TCP connect only; UDP needs no connection handshake.
     */
    private const val CONNECT_TIMEOUT_MS = 5000
    /** Wait for the first reply byte (or datagram). */
    private const val FIRST_REPLY_TIMEOUT_MS = 4000
    /** After the first bytes, a quiet gap this long ends the TCP read. */
    private const val IDLE_GAP_MS = 800
    /**
     * Caps the collected TCP reply and sets the size of the UDP receive buffer.
     */
    private const val MAX_REPLY_BYTES = 64 * 1024

    /**
     * The port is not range-checked here; an invalid port makes InetSocketAddress throw, and the
     * generic catch reports it.
     */
    fun send(host: String, port: Int, isUdp: Boolean, payload: String, isHex: Boolean): String {
        val target = host.trim()
        if (target.isEmpty()) return "Lỗi: chưa nhập Target Host"
        // Bad hex returns a message before any socket is opened; an empty payload, hex or text,
        // gives zero bytes and is still sent.
        val bytes = if (isHex) parseHex(payload) ?: return "Lỗi: payload Hex không hợp lệ (cần cặp ký tự 0-9A-F)" else payload.toByteArray(Charsets.UTF_8)
        val proto = if (isUdp) "UDP" else "TCP"
        // The timing covers the connect, the send and all waiting for the reply.
        val start = System.nanoTime()
        return try {
            val reply = if (isUdp) sendUdp(target, port, bytes) else sendTcp(target, port, bytes)
            val ms = (System.nanoTime() - start) / 1_000_000
            buildString {
                append("→ Đã gửi ${bytes.size} byte $proto tới $target:$port\n")
                // An empty reply means the TCP peer closed or stayed silent before its first byte
                // (sendTcp absorbs read timeouts), or a UDP peer sent an empty datagram.
                if (reply.isEmpty()) {
                    append("← Không có dữ liệu phản hồi (${ms} ms)")
                } else {
                    append("← Nhận ${reply.size} byte (${ms} ms)\n")
                    append("--- Text ---\n").append(printable(reply)).append('\n')
                    append("--- Hex ---\n").append(hexDump(reply))
                }
            }
        } catch (e: PortUnreachableException) {
            "Lỗi: cổng $proto $target:$port đóng (ICMP Port Unreachable)"
        } catch (e: SocketTimeoutException) {
            // For UDP this is the receive wait running out; for TCP it can only come from connect,
            // because sendTcp catches read timeouts itself.
            if (isUdp) "→ Đã gửi ${bytes.size} byte UDP tới $target:$port\n← Không có phản hồi UDP trong ${FIRST_REPLY_TIMEOUT_MS} ms (cổng mở nhưng im lặng hoặc bị lọc)"
            else "Lỗi: hết thời gian chờ kết nối TCP $target:$port"
        } catch (e: Exception) {
            "Lỗi $proto $target:$port: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    private fun sendTcp(host: String, port: Int, bytes: ByteArray): ByteArray {
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            // With nothing to send, the socket just listens, which suits services that speak
            // first.
            if (bytes.isNotEmpty()) {
                s.getOutputStream().write(bytes)
                s.getOutputStream().flush()
            }
            val out = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            val input = s.getInputStream()
            s.soTimeout = FIRST_REPLY_TIMEOUT_MS
            while (out.size() < MAX_REPLY_BYTES) {
                val n = try {
                    // A read timeout ends collection quietly and keeps the bytes already received.
                    input.read(buf)
                } catch (_: SocketTimeoutException) {
                    break
                }
                if (n < 0) break
                // minOf trims the last chunk so the reply never exceeds MAX_REPLY_BYTES.
                out.write(buf, 0, minOf(n, MAX_REPLY_BYTES - out.size()))
                // After the first data arrives, the wait drops to the 800 ms idle gap, so a peer
                // that keeps the connection open ends the read soon after it goes quiet.
                s.soTimeout = IDLE_GAP_MS
            }
            return out.toByteArray()
        }
    }

    /**
     * Only one datagram is read; anything sent after it is ignored.
     */
    private fun sendUdp(host: String, port: Int, bytes: ByteArray): ByteArray {
        DatagramSocket().use { s ->
            // Connected, so an ICMP port-unreachable surfaces as PortUnreachableException.
            s.connect(InetSocketAddress(host, port))
            s.soTimeout = FIRST_REPLY_TIMEOUT_MS
            s.send(DatagramPacket(bytes, bytes.size))
            val buf = ByteArray(MAX_REPLY_BYTES)
            val packet = DatagramPacket(buf, buf.size)
            s.receive(packet)
            // Only the received length is copied, not the whole 64 KB buffer.
            return buf.copyOf(packet.length)
        }
    }

    /** "48 65 6c", "0x48,0x65", "48:65:6C" and "48656c" are all accepted. */
    private fun parseHex(text: String): ByteArray? {
        // Removes the 0x prefixes first, then spaces, commas, colons and dashes, so all of the
        // documented forms reduce to plain digit pairs.
        val clean = text.replace(Regex("0[xX]"), "").replace(Regex("[\\s,:\\-]"), "")
        // Rejects an odd digit count or any character that is not a hex digit.
        if (clean.length % 2 != 0 || !clean.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        // Each pair becomes one byte, e.g. "48656c" gives 0x48, 0x65, 0x6C.
        return ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Decodes the bytes as UTF-8, then replaces every control character except newline, carriage
     * return and tab with a dot.
     */
    private fun printable(bytes: ByteArray): String =
        String(bytes, Charsets.UTF_8).map { if (it == '\n' || it == '\r' || it == '\t' || !it.isISOControl()) it else '.' }.joinToString("")

    /** 16 bytes a line: offset, hex, ASCII. */
    private fun hexDump(bytes: ByteArray): String = bytes.toList().chunked(16).mapIndexed { i, row ->
        val hex = row.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        // Only bytes 32 to 126 show as characters in the ASCII column. The hex column is padded to
        // 47 characters (16 bytes times 3, minus one space), so a short last row still lines up.
        val ascii = row.joinToString("") { val c = it.toInt() and 0xFF; if (c in 32..126) c.toChar().toString() else "." }
        "%04X  %-47s  %s".format(i * 16, hex, ascii)
    }.joinToString("\n")
}
