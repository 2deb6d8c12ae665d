package com.pririnix.sentinel.engine.ai

import com.pririnix.sentinel.data.SecurityConfigValidator
import java.net.HttpURLConnection
import java.net.URL

/** Gọi `GET /models` của Provider và trả về danh sách model. */
internal fun fetchAvailableModels(baseUrl: String, apiKey: String): Result<List<String>> {
    val validation = SecurityConfigValidator.validateAiProvider(baseUrl, apiKey, "")
    if (!validation.ok) return Result.failure(IllegalArgumentException(validation.error))
    // The trimmed key is used both for the blank check and the Authorization header, so
    // surrounding spaces never reach the server.
    val cleanKey = apiKey.trim()
    if (cleanKey.isBlank()) return Result.failure(IllegalArgumentException("Vui lòng nhập API Key trước khi quét danh sách model"))
    val endpoint = "${SecurityConfigValidator.normalizeBaseUrl(baseUrl)}/models"
    return runCatching {
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            requestMethod = "GET"
            // A redirect comes back as a 3xx code, which is outside 200..299 and so is reported as
            // an error.
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $cleanKey")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "NetSentinelOS/1.2")
        }
        try {
            val code = conn.responseCode
            val raw = AiNetworkAnalyzer.readBoundedStream(if (code in 200..299) conn.inputStream else conn.errorStream)
            if (code !in 200..299) {
                val error = AiNetworkAnalyzer.extractApiError(raw).ifBlank { "HTTP $code" }
                // error() throws, and runCatching turns this into a failed Result.
                error("Lỗi quét /models: $error")
            }
            AiNetworkAnalyzer.parseModelsResponse(raw)
        } finally {
            // The connection is closed on both success and failure.
            conn.disconnect()
        }
    }
}
