// Stands in for an OpenAI-style AI provider (the app's AI SOC backend): HTTPS, Bearer key,
// GET {base}/models and POST {base}/chat/completions. The chat reply is derived from the request:
// it counts the messages, and for every IPv4 address and domain in the last user message it writes
// a suggested rule in the "RULE: TYPE | value | reason" form when the system prompt asks for it.
package com.pririnix.sentinel.stubs

import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

class AiProviderStub(private val apiKey: String, private val models: List<String>) : AutoCloseable {
    private val server: HttpsServer = LoopbackTls.httpsServer { ex ->
        val path = ex.requestURI.path.removePrefix("/v1")
        when {
            LoopbackTls.bearer(ex) != apiKey -> LoopbackTls.reply(ex, 401, error("Incorrect API key provided", "invalid_api_key"))
            path == "/models" && ex.requestMethod == "GET" -> LoopbackTls.reply(ex, 200, buildJsonObject {
                put("object", "list")
                putJsonArray("data") { models.forEach { m -> addJsonObject { put("id", m); put("object", "model"); put("owned_by", "stub") } } }
            }.toString())
            // Request fields other than model and messages are ignored. A request with stream set
            // to true still gets one JSON completion, whereas the OpenAI API answers with
            // server-sent event chunks. The reply also lacks the created and usage fields the API
            // returns.
            path == "/chat/completions" && ex.requestMethod == "POST" -> {
                val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                val model = req["model"]?.jsonPrimitive?.content.orEmpty()
                val messages = req["messages"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
                when {
                    model !in models -> LoopbackTls.reply(ex, 404, error("The model `$model` does not exist", "model_not_found"))
                    messages.isEmpty() -> LoopbackTls.reply(ex, 400, error("'messages' must not be empty", "invalid_request"))
                    else -> LoopbackTls.reply(ex, 200, completion(model, messages))
                }
            }
            else -> LoopbackTls.reply(ex, 404, error("Unknown path ${ex.requestURI.path}", "not_found"))
        }
    }

    val baseUrl = LoopbackTls.baseUrl(server) + "/v1"

    private fun error(msg: String, code: String) =
        buildJsonObject { put("error", buildJsonObject { put("message", msg); put("type", "invalid_request_error"); put("code", code) }) }.toString()

    private fun completion(model: String, messages: List<JsonObject>): String {
        // Content sent as an array of parts, which the OpenAI API accepts, fails here at
        // jsonPrimitive and ends as a 500 from LoopbackTls.
        fun text(m: JsonObject) = m["content"]?.jsonPrimitive?.content.orEmpty()
        val system = messages.filter { it["role"]?.jsonPrimitive?.content == "system" }.joinToString("\n") { text(it) }
        val user = messages.last { it["role"]?.jsonPrimitive?.content == "user" }.let(::text)
        val ips = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""").findAll(user).map { it.value }.distinct().toList()
        val domains = Regex("""\b(?:[a-z0-9-]+\.)+[a-z]{2,}\b""").findAll(user.lowercase()).map { it.value }
            .filter { d -> ips.none { it == d } && d.any { it.isLetter() } }.distinct().toList()
        val content = buildString {
            append("Đã phân tích ${messages.size} thông điệp (${user.length} ký tự) bằng model $model.\n")
            append("Địa chỉ trong snapshot: ${ips.joinToString().ifEmpty { "không có" }}.\n")
            if ("RULE: BLOCK_IP |" in system) ips.forEach { append("RULE: BLOCK_IP | $it | xuất hiện trong snapshot\n") }
            if ("RULE: BLOCK_DOMAIN |" in system) domains.forEach { append("RULE: BLOCK_DOMAIN | $it | xuất hiện trong snapshot\n") }
        }
        return buildJsonObject {
            put("id", "chatcmpl-${System.nanoTime()}"); put("object", "chat.completion"); put("model", model)
            putJsonArray("choices") {
                addJsonObject {
                    put("index", 0); put("finish_reason", "stop")
                    put("message", buildJsonObject { put("role", "assistant"); put("content", content) })
                }
            }
        }.toString()
    }

    override fun close() = server.stop(0)
}
