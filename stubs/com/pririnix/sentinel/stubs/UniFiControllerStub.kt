/*
 * A daemon thread accepts TLS connections on a random loopback port and gives each its own thread,
 * where serve reads one request and writes one JSON reply; a good login adds a token to the shared
 * sessions set, which the stat endpoints check.
 */
package com.pririnix.sentinel.stubs

// Stands in for a UniFi Network controller (classic API, HTTPS with a self-signed certificate made at start by
// the JDK's keytool) for EnterpriseConnectors: POST /api/login checks the JSON credentials and sets a session
// cookie; GET /api/s/default/stat/sta and /stat/device answer {"meta","data"} only for a live session. The UniFi OS
// path /api/auth/login does not exist here, so the client falls back to /api/login as with a classic controller.

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class UniFiControllerStub(
    private val user: String,
    private val password: String,
    /** The controller's connected clients and adopted devices, as field maps (mac, ip, hostname, ...). */
    private val clients: List<Map<String, String>>,
    private val devices: List<Map<String, String>>,
) : Closeable {
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val server = selfSignedContext().serverSocketFactory.createServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    val baseUrl: String get() = "https://127.0.0.1:${server.localPort}"

    init {
        Thread {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                Thread { s.use { runCatching { serve(it) } } }.start()
            }
        }.apply { isDaemon = true }.start()
    }

    /** One HTTP/1.1 request per connection, answered with Connection: close. */
    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val (method, path) = line(input).split(" ").let { it[0] to it[1] }
        val headers = generateSequence { line(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0).decodeToString()
        val cookies = headers["cookie"].orEmpty().split(";").map { it.trim() }
        val (status, extra, json) = when {
            method == "POST" && path == "/api/login" -> {
                val creds = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
                if (creds?.get("username")?.jsonPrimitive?.content == user && creds["password"]?.jsonPrimitive?.content == password) {
                    // Tokens here stay valid until the stub is closed, whereas a real controller's
                    // sessions expire.
                    val token = UUID.randomUUID().toString().also { sessions += it }
                    Triple("200 OK", "Set-Cookie: unifises=$token; Path=/; Secure; HttpOnly\r\n", envelope("ok", emptyList()))
                } else Triple("400 Bad Request", "", envelope("error", emptyList(), "api.err.Invalid"))
            }
            // Only the site named default is routed here, whereas a real controller serves these
            // paths for each of its sites.
            method == "GET" && (path == "/api/s/default/stat/sta" || path == "/api/s/default/stat/device") ->
                if (cookies.none { it.startsWith("unifises=") && it.substringAfter('=') in sessions }) {
                    Triple("401 Unauthorized", "", envelope("error", emptyList(), "api.err.LoginRequired"))
                } else Triple("200 OK", "", envelope("ok", if (path.endsWith("/sta")) clients else devices))
            else -> Triple("404 Not Found", "", envelope("error", emptyList(), "api.err.NotFound"))
        }
        val bytes = json.toByteArray()
        socket.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n${extra}Connection: close\r\n\r\n".toByteArray())
            write(bytes); flush()
        }
    }

    private fun line(input: InputStream): String =
        generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }.map { it.toChar() }.joinToString("").trimEnd('\r')

    private fun envelope(rc: String, rows: List<Map<String, String>>, msg: String? = null): String {
        val meta = JsonObject(listOfNotNull("rc" to JsonPrimitive(rc), msg?.let { "msg" to JsonPrimitive(it) }).toMap())
        val data = JsonArray(rows.map { row -> JsonObject(row.mapValues { JsonPrimitive(it.value) }) })
        return JsonObject(mapOf("meta" to meta, "data" to data)).toString()
    }

    private fun selfSignedContext(): SSLContext {
        val store = File.createTempFile("unifi", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "unifi", "-keyalg", "EC", "-dname", "CN=unifi.local",
            "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.readBytes().decodeToString() }
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    override fun close() = server.close()
}
