package com.pririnix.sentinel.engine.ai

import com.pririnix.sentinel.data.SecurityConfigValidator
import com.pririnix.sentinel.model.AiAnalysisMode
import com.pririnix.sentinel.model.AiMessage
import com.pririnix.sentinel.model.AiProviderConfig

/** Ghép snapshot, yêu cầu của quản trị viên và lịch sử gần đây rồi gửi qua [AiNetworkAnalyzer.sendChatCompletion]. */
internal fun analyzeSnapshot(
    config: AiProviderConfig,
    mode: AiAnalysisMode,
    history: List<AiMessage>,
    snapshotText: String,
    customQuestion: String
): AiNetworkAnalyzer.AiCallResult {
    // The provider settings must pass validation before anything is built or sent; a failed check
    // returns its error with empty content.
    val configValidation = SecurityConfigValidator.validateAiProvider(config.baseUrl, config.apiKey, config.selectedModel)
    if (!configValidation.ok) return AiNetworkAnalyzer.AiCallResult(false, "", error = configValidation.error)
    if (config.apiKey.isBlank()) return AiNetworkAnalyzer.AiCallResult(false, "", error = "Chưa nhập API Key trong tab AI SOC -> Cấu hình")
    // An explicit model choice wins; otherwise the first scanned model is used, and an empty list
    // yields "" so the next check rejects it.
    val model = config.selectedModel.ifBlank { config.availableModels.firstOrNull().orEmpty() }
    if (model.isBlank()) return AiNetworkAnalyzer.AiCallResult(false, "", error = "Chưa chọn Model AI. Hãy bấm 'Quét Model' trước.")
    val systemPrompt = AiNetworkAnalyzer.buildSystemPrompt(mode)
    val userMessage = buildString {
        append("=== SNAPSHOT TƯƠNG QUAN LAN / WAN / WI-FI / DPI (ĐÃ ẨN MẬT KHẨU & KEY) ===\n")
        // Only the snapshot is capped at 30,000 characters; the admin's question is appended in
        // full.
        append(snapshotText.take(30000))
        append('\n')
        if (customQuestion.isNotBlank()) {
            append("\n=== YÊU CẦU CỤ THỂ CỦA QUẢN TRỊ VIÊN IT ===\n")
            append(customQuestion.trim())
            append('\n')
        }
    }
    // Only user and assistant turns are kept, the last four in original order, each cut to 1,600
    // characters, so history adds at most 6,400.
    val recentHistory = history
        .filter { it.role == "user" || it.role == "assistant" }
        .takeLast(4)
        .map { it.role to it.content.take(1600) }
    val rawResult = AiNetworkAnalyzer.sendChatCompletion(
        baseUrl = config.baseUrl,
        apiKey = config.apiKey,
        model = model,
        systemPrompt = systemPrompt,
        recentHistory = recentHistory,
        userMessage = userMessage
    )
    // Rules are parsed only from a successful reply; a failed result is returned unchanged.
    return if (rawResult.success) {
        val rules = AiNetworkAnalyzer.extractSuggestedRules(rawResult.content)
        rawResult.copy(suggestedRules = rules)
    } else rawResult
}
