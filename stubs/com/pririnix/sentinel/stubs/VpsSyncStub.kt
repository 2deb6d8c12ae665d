// Stands in for the NetSentinel VPS control plane (VpsSyncClient's server): HTTPS with a Bearer
// token; GET /api/v1/sentinel/health, POST /api/v1/sentinel/snapshots (stores each JSON snapshot
// it receives) and GET /api/v1/sentinel/policy (serves the rules it holds as {"rules":[...]}).
package com.pririnix.sentinel.stubs

import com.sun.net.httpserver.HttpsServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class VpsSyncStub(private val token: String) : AutoCloseable {
    /** Snapshots received, parsed. */
    val snapshots = CopyOnWriteArrayList<JsonObject>()
    /** Policy rules served: (type, value, reason). */
    val rules = CopyOnWriteArrayList<Triple<String, String, String>>()

    private val server: HttpsServer = LoopbackTls.httpsServer { ex ->
        val path = ex.requestURI.path
        when {
            path == "/api/v1/sentinel/health" && ex.requestMethod == "GET" ->
                LoopbackTls.reply(ex, 200, """{"status":"ok","snapshots":${snapshots.size}}""")
            LoopbackTls.bearer(ex) != token -> LoopbackTls.reply(ex, 401, """{"error":"invalid token"}""")
            path == "/api/v1/sentinel/snapshots" && ex.requestMethod == "POST" -> {
                val snap = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
                if (snap == null || "schema" !in snap) LoopbackTls.reply(ex, 400, """{"error":"bad snapshot"}""")
                else { snapshots += snap; LoopbackTls.reply(ex, 201, """{"stored":${snapshots.size}}""") }
            }
            path == "/api/v1/sentinel/policy" && ex.requestMethod == "GET" -> LoopbackTls.reply(ex, 200, buildJsonObject {
                putJsonArray("rules") { rules.forEach { (t, v, r) -> addJsonObject { put("type", t); put("value", v); put("reason", r) } } }
            }.toString())
            else -> LoopbackTls.reply(ex, 404, """{"error":"not found"}""")
        }
    }

    val baseUrl = LoopbackTls.baseUrl(server)

    override fun close() = server.stop(0)
}
