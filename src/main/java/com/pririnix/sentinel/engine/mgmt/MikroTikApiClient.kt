/*
 * Talks to a RouterOS device over its binary API, plain or TLS, to read system resources, add an
 * address to a firewall address list, or run any list of command words. Each public suspend call
 * opens its own socket on the IO dispatcher, logs in, runs one command and closes the socket in
 * finally, so no connection state is shared between calls. Commands and replies travel as
 * sentences: writeSentence and readSentence frame words with encodeLength and decodeLength.
 * runCommand collects !re reply rows into maps until !done. Failures come back as null or
 * Result.failure instead of being thrown to the caller.
 */
package com.pririnix.sentinel.engine.mgmt

import com.pririnix.sentinel.model.MikroTikResourceInfo
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * RouterOS API native client có hỗ trợ TLS (api-ssl).
 * Các chức năng: Lấy Dashboard Info, Block IP Firewall & gửi lệnh API thô.
 */
object MikroTikApiClient {

    /**
     * Lấy thông tin tài nguyên của MikroTik Router.
     */
    suspend fun fetchDashboard(
        host: String,
        port: Int = 8728,
        username: String,
        password: String,
        useTls: Boolean = false
    ): MikroTikResourceInfo? = withContext(Dispatchers.IO) {
        // Declared outside try so finally can close it when login or the command throws;
        // runCatching keeps a close error from replacing the result.
        var socket: Socket? = null
        try {
            socket = openSocket(host, port, useTls)
            val input = socket.getInputStream()
            val out = socket.getOutputStream()
            login(input, out, username, password)

            // Only the first !re row is used. With no row, the empty map makes every field fall
            // back to 0 or an empty string. For example, a cpu-load of "12" gives 12, but a
            // missing or non-numeric value gives 0.
            val row = runCommand(input, out, listOf("/system/resource/print")).firstOrNull() ?: emptyMap()
            MikroTikResourceInfo(
                cpuLoadPercent = row["cpu-load"]?.toIntOrNull() ?: 0,
                freeMemoryBytes = row["free-memory"]?.toLongOrNull() ?: 0L,
                totalMemoryBytes = row["total-memory"]?.toLongOrNull() ?: 0L,
                uptime = row["uptime"] ?: "",
                version = row["version"] ?: "",
                boardName = row["board-name"] ?: ""
            )
        } catch (e: Exception) {
            // Any failure, whether a rejected login, a !trap reply or a read timeout, is reduced
            // to null, so callers cannot tell the causes apart.
            null
        } finally {
            runCatching { socket?.close() }
        }
    }

    /**
     * Thêm IP vào Address List "NetSentinel_Block" để chặn kết nối trên Firewall MikroTik.
     */
    suspend fun blockIpOnRouter(
        host: String,
        port: Int = 8728,
        username: String,
        password: String,
        useTls: Boolean = false,
        targetIp: String,
        listName: String = "NetSentinel_Block",
        comment: String = "Blocked by NetSentinel OS"
    ): Result<String> = withContext(Dispatchers.IO) {
        var socket: Socket? = null
        try {
            socket = openSocket(host, port, useTls)
            val input = socket.getInputStream()
            val out = socket.getOutputStream()
            login(input, out, username, password)

            // Reply rows are discarded, so success only means the router answered !done; a !trap
            // reply throws and becomes Result.failure.
            runCommand(input, out, listOf("/ip/firewall/address-list/add", "=list=$listName", "=address=$targetIp", "=comment=$comment"))
            Result.success("Đã thêm $targetIp vào danh sách chặn '$listName' trên MikroTik $host")
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            runCatching { socket?.close() }
        }
    }

    /**
     * Gửi lệnh RouterOS API thô.
     */
    suspend fun executeRawApiCommand(
        host: String,
        port: Int = 8728,
        username: String,
        password: String,
        useTls: Boolean = false,
        words: List<String>
    ): Result<List<Map<String, String>>> = withContext(Dispatchers.IO) {
        var socket: Socket? = null
        try {
            socket = openSocket(host, port, useTls)
            val input = socket.getInputStream()
            val out = socket.getOutputStream()
            login(input, out, username, password)

            // The caller supplies the full word list, with the command path first and =key=value
            // attributes after; rows come back exactly as runCommand parses them.
            Result.success(runCommand(input, out, words))
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            runCatching { socket?.close() }
        }
    }

    private fun openSocket(host: String, port: Int, useTls: Boolean): Socket {
        if (useTls) {
            val factory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            return (factory.createSocket() as SSLSocket).apply {
                // The HTTPS endpoint identification algorithm makes the handshake check the router
                // certificate against the host name, on top of the default trust chain check.
                sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                connect(InetSocketAddress(host, port), 5_000)
                // Connecting waits at most 5 s. Every later read blocks at most 7 s before
                // throwing SocketTimeoutException, which the public callers turn into null or a
                // failure.
                soTimeout = 7_000
            }
        } else {
            return Socket().apply {
                connect(InetSocketAddress(host, port), 5_000)
                soTimeout = 7_000
            }
        }
    }

    /**
     * Sends the name and the plain password first. If the router answers !done with a =ret=
     * challenge, a second /login carries an MD5 response. If it answers !done without one, login
     * returns after the first exchange.
     */
    private fun login(input: InputStream, out: OutputStream, username: String, password: String) {
        writeSentence(out, listOf("/login", "=name=$username", "=password=$password"))
        val resp = readSentence(input)
        val first = resp.firstOrNull() ?: ""

        if (first == "!done") {
            val retWord = resp.firstOrNull { it.startsWith("=ret=") }?.removePrefix("=ret=")
            if (retWord != null) {
                val challenge = hexToBytes(retWord)
                val md5 = MessageDigest.getInstance("MD5")
                // The digest input is a single zero byte, then the UTF-8 password, then the
                // decoded challenge; the hex digest is sent with a literal "00" prefix.
                md5.update(0)
                md5.update(password.toByteArray(Charsets.UTF_8))
                md5.update(challenge)
                val responseHex = "00" + md5.digest().joinToString("") { "%02x".format(it) }

                writeSentence(out, listOf("/login", "=name=$username", "=response=$responseHex"))
                val authResp = readSentence(input)
                if (authResp.firstOrNull() != "!done") {
                    throw IllegalStateException("Đăng nhập MikroTik thất bại: ${authResp.joinToString()}")
                }
            }
            return
        }

        // Any first word other than !done counts as an error. Its =message= text is preferred;
        // otherwise all reply words are joined by spaces.
        val trap = resp.firstOrNull { it.startsWith("=message=") }?.removePrefix("=message=")
        throw IllegalStateException("MikroTik API lỗi đăng nhập: ${trap ?: resp.joinToString(" ")}")
    }

    /**
     * Reads sentences until it gets !done, an empty sentence (end of stream at a word boundary) or
     * an error tag. Tags other than !re, !done, !trap and !fatal are skipped and reading
     * continues.
     */
    private fun runCommand(input: InputStream, out: OutputStream, words: List<String>): List<Map<String, String>> {
        writeSentence(out, words)
        val rows = mutableListOf<Map<String, String>>()
        while (true) {
            val sentence = readSentence(input)
            if (sentence.isEmpty()) break

            when (sentence[0]) {
                "!re" -> {
                    val map = mutableMapOf<String, String>()
                    for (i in 1 until sentence.size) {
                        val w = sentence[i]
                        if (w.startsWith("=")) {
                            // Splits on the second '=' so that values may contain '='. For
                            // example, "=name=a=b" gives key name and value a=b, while "==x",
                            // which has an empty key, is dropped.
                            val idx = w.indexOf('=', 1)
                            if (idx > 1) {
                                map[w.substring(1, idx)] = w.substring(idx + 1)
                            }
                        }
                    }
                    rows.add(map)
                }
                "!done" -> break
                "!trap", "!fatal" -> {
                    val trap = sentence.firstOrNull { it.startsWith("=message=") }?.removePrefix("=message=")
                    throw IllegalStateException("MikroTik API: ${trap ?: sentence.joinToString(" ")}")
                }
            }
        }
        return rows
    }

    /**
     * Builds the whole sentence in memory and writes it in one call. Each word is a length prefix
     * plus its UTF-8 bytes, and the length counts bytes, not characters.
     */
    fun writeSentence(out: OutputStream, words: List<String>) {
        val baos = ByteArrayOutputStream()
        for (w in words) {
            val bytes = w.toByteArray(Charsets.UTF_8)
            baos.write(encodeLength(bytes.size))
            baos.write(bytes)
        }
        baos.write(0) // kết thúc sentence
        out.write(baos.toByteArray())
        out.flush()
    }

    /**
     * Returns an empty list if the stream is already at its end, because decodeLength gives -1 and
     * the loop stops before any word; end of stream inside a word throws instead.
     */
    fun readSentence(input: InputStream): List<String> {
        val words = mutableListOf<String>()
        while (true) {
            val len = decodeLength(input)
            if (len <= 0) break
            val buf = ByteArray(len)
            var read = 0
            // A single read may return fewer bytes than requested, so it loops until the word is
            // complete.
            while (read < len) {
                val r = input.read(buf, read, len - read)
                if (r < 0) throw EOFException("Ngắt kết nối RouterOS API")
                read += r
            }
            words.add(String(buf, Charsets.UTF_8))
        }
        return words
    }

    /**
     * Uses the shortest of five widths and marks the width in the top bits of the first byte. For
     * example, 200 is not below 0x80, so 200 or 0x8000 = 0x80C8 is sent as 0x80, 0xC8.
     */
    fun encodeLength(len: Int): ByteArray = when {
        len < 0x80 -> byteArrayOf(len.toByte())
        len < 0x4000 -> {
            val v = len or 0x8000
            byteArrayOf((v ushr 8 and 0xFF).toByte(), (v and 0xFF).toByte())
        }
        len < 0x200000 -> {
            val v = len or 0xC00000
            byteArrayOf((v ushr 16 and 0xFF).toByte(), (v ushr 8 and 0xFF).toByte(), (v and 0xFF).toByte())
        }
        len < 0x10000000 -> {
            // 0xE0000000 is a Long literal beyond Int range, so toInt() wraps it to a negative Int
            // whose top byte still carries the marker bits.
            val v = len or 0xE0000000.toInt()
            byteArrayOf((v ushr 24 and 0xFF).toByte(), (v ushr 16 and 0xFF).toByte(), (v ushr 8 and 0xFF).toByte(), (v and 0xFF).toByte())
        }
        else -> byteArrayOf(
            0xF0.toByte(),
            (len ushr 24 and 0xFF).toByte(),
            (len ushr 16 and 0xFF).toByte(),
            (len ushr 8 and 0xFF).toByte(),
            (len and 0xFF).toByte()
        )
    }

    /**
     * Called only after a length's first byte has been read, so running out in the middle of a
     * length is an error rather than a clean end.
     */
    private fun readByteOrThrow(input: InputStream): Int {
        val v = input.read()
        if (v < 0) throw EOFException("Unexpected EOF in RouterOS API")
        return v and 0xFF
    }

    /**
     * Works as the inverse of encodeLength: the leading bits of the first byte say how many bytes
     * follow. For example, 0x80, 0xC8 matches 10xxxxxx, so ((0x80 and 0x3F) shl 8) or 0xC8 yields
     * 200.
     */
    fun decodeLength(input: InputStream): Int {
        val b0 = input.read()
        // -1 signals end of stream before any length byte, and readSentence treats it like the
        // zero terminator.
        if (b0 < 0) return -1
        if (b0 and 0x80 == 0x00) return b0
        if (b0 and 0xC0 == 0x80) {
            val b1 = readByteOrThrow(input)
            return ((b0 and 0x3F) shl 8) or b1
        }
        if (b0 and 0xE0 == 0xC0) {
            val b1 = readByteOrThrow(input)
            val b2 = readByteOrThrow(input)
            return ((b0 and 0x1F) shl 16) or (b1 shl 8) or b2
        }
        if (b0 and 0xF0 == 0xE0) {
            val b1 = readByteOrThrow(input)
            val b2 = readByteOrThrow(input)
            val b3 = readByteOrThrow(input)
            return ((b0 and 0x0F) shl 24) or (b1 shl 16) or (b2 shl 8) or b3
        }
        // Reached for first bytes of 0xF0 and above; the low bits of that byte are ignored and
        // four full bytes follow.
        val b1 = readByteOrThrow(input)
        val b2 = readByteOrThrow(input)
        val b3 = readByteOrThrow(input)
        val b4 = readByteOrThrow(input)
        return (b1 shl 24) or (b2 shl 16) or (b3 shl 8) or b4
    }

    /**
     * Decodes two hex digits per byte after trimming. An odd final character is ignored, and a
     * non-hex pair throws NumberFormatException, which the public callers report as a failed call.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            val hi = clean.substring(i * 2, i * 2 + 2)
            out[i] = hi.toInt(16).toByte()
        }
        return out
    }
}
