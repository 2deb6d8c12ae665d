package com.pririnix.sentinel.engine.ai

import com.pririnix.sentinel.model.AiProviderConfig

/** Kịch bản `/models` → chat nhỏ; chuyển sang [AiNetworkAnalyzer.fetchAvailableModels] + [AiNetworkAnalyzer.sendChatCompletion]. */
internal suspend fun testProviderConnection(config: AiProviderConfig): AiNetworkAnalyzer.AiCallResult {
    // Latency covers the /models fetch and the chat call together.
    val started = System.nanoTime()
    val modelFetch = AiNetworkAnalyzer.fetchAvailableModels(config.baseUrl, config.apiKey)
    // This return leaves the whole function, so getOrThrow below only runs on success.
    modelFetch.onFailure { error ->
        return AiNetworkAnalyzer.AiCallResult(false, "", error = error.message ?: "Không thể kết nối tới Provider")
    }
    val models = modelFetch.getOrThrow()
    // A selected model is tested even if the fetched list lacks it.
    val testModel = config.selectedModel.ifBlank { models.firstOrNull().orEmpty() }
    if (testModel.isBlank()) return AiNetworkAnalyzer.AiCallResult(false, "", error = "Kết nối /models thành công nhưng server không trả về model nào.")
    val reply = AiNetworkAnalyzer.sendChatCompletion(
        baseUrl = config.baseUrl,
        apiKey = config.apiKey,
        model = testModel,
        systemPrompt = "You are a network diagnostics verifier. Reply in 1 short Vietnamese sentence confirming ready.",
        recentHistory = emptyList(),
        userMessage = "Ping kiểm tra kết nối NetSentinel OS v1.2."
    )
    // Nanoseconds to milliseconds, e.g. 1,250,000,000 ns gives 1250 ms.
    val latency = (System.nanoTime() - started) / 1_000_000L
    return if (reply.success) {
        reply.copy(content = "Kết nối thành công (${latency}ms) • Tìm thấy ${models.size} model • Model test: $testModel\nPhản hồi AI: ${reply.content}", latencyMs = latency)
    } else {
        // A failed reply keeps its own error; only the latency is added.
        reply.copy(latencyMs = latency)
    }
}
