// Stands in for a MikroTik RouterOS v7 REST API (https://<router>/rest/...): an HTTPS server with a
// self-signed certificate that checks HTTP Basic credentials and answers the GET paths
// MikroTikRestClient reads (system/resource, system/identity, interface, ip/dhcp-server/lease, log)
// from its own state; failed logins are written to its log like RouterOS does.
package com.pririnix.sentinel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class RouterOsRestStub(
    private val user: String,
    private val password: String,
    val identity: String = "NS-Core-Router",
) : AutoCloseable {
    /** RouterOS REST sends every value as a string; rows are kept that way. */
    val interfaces = mutableListOf(
        mapOf("name" to "ether1", "type" to "ether", "running" to "true", "disabled" to "false", "rx-byte" to "1048576", "tx-byte" to "524288"),
        mapOf("name" to "bridge-lan", "type" to "bridge", "running" to "true", "disabled" to "false", "rx-byte" to "2048", "tx-byte" to "4096"),
        mapOf("name" to "wlan1", "type" to "wlan", "running" to "false", "disabled" to "true", "rx-byte" to "0", "tx-byte" to "0"),
    )
    val leases = mutableListOf<Map<String, String>>()
    private val log = mutableListOf<Map<String, String>>()
    private val started = System.currentTimeMillis()
    private val server: HttpsServer

    init {
        val (ctx, _) = TestCertificates.selfSignedServerContext("router.lan", listOf("router.lan", "127.0.0.1"), days = 30)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ctx)
        server.createContext("/rest/") { handle(it) }
        server.start()
        addLog("system,info", "router rebooted")
    }

    val port: Int get() = server.address.port
    val url: String get() = "https://127.0.0.1:$port"

    fun addLease(ip: String, mac: String, host: String, status: String = "bound") {
        leases += mapOf(".id" to "*${leases.size + 1}", "address" to ip, "mac-address" to mac, "host-name" to host, "status" to status)
    }

    private fun addLog(topics: String, message: String) = synchronized(log) {
        log += mapOf(".id" to "*${log.size + 1}", "time" to SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()), "topics" to topics, "message" to message)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val creds = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
                ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())) }
            if (creds != "$user:$password") {
                addLog("system,error,critical", "login failure for user ${creds?.substringBefore(':') ?: "?"} from ${ex.remoteAddress.address.hostAddress} via rest")
                return reply(ex, 401, obj(mapOf("error" to "401", "message" to "Unauthorized")))
            }
            // Any method other than GET gets 400 here, while RouterOS REST also takes PUT to add,
            // PATCH to change, DELETE to remove and POST to run commands.
            if (ex.requestMethod != "GET") return reply(ex, 400, obj(mapOf("error" to "400", "message" to "Bad Request")))
            val body: JsonElement = when (ex.requestURI.path.trimEnd('/')) {
                "/rest/system/resource" -> obj(resource())
                "/rest/system/identity" -> obj(mapOf("name" to identity))
                "/rest/interface" -> JsonArray(interfaces.map(::obj))
                "/rest/ip/dhcp-server/lease" -> JsonArray(leases.map(::obj))
                "/rest/log" -> synchronized(log) { JsonArray(log.map(::obj)) }
                else -> return reply(ex, 404, obj(mapOf("error" to "404", "message" to "Not Found")))
            }
            reply(ex, 200, body)
        } finally {
            ex.close()
        }
    }

    private fun resource(): Map<String, String> {
        val rt = Runtime.getRuntime()
        // cpu-load comes from the host's load average spread over its processors, and the memory
        // figures come from this JVM's heap, not from a router.
        val load = ManagementFactory.getOperatingSystemMXBean().systemLoadAverage
        val s = (System.currentTimeMillis() - started) / 1000
        return mapOf(
            "uptime" to "${s / 3600}h${s % 3600 / 60}m${s % 60}s",
            "version" to "7.14.3 (stable)",
            "board-name" to "CCR2004-1G-12S+2XS",
            "cpu-load" to (if (load < 0) 0 else (load * 100 / rt.availableProcessors()).toInt().coerceIn(0, 100)).toString(),
            "free-memory" to rt.freeMemory().toString(),
            "total-memory" to rt.totalMemory().toString(),
        )
    }

    private fun obj(map: Map<String, String>) = JsonObject(map.mapValues { JsonPrimitive(it.value) })

    private fun reply(ex: HttpExchange, code: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
