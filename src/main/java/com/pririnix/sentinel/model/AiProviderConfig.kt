/*
 * Holds serializable connection settings for an AI endpoint, plus the known model list and the
 * outcome of the last connection test.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class AiProviderConfig(
    val baseUrl: String = DEFAULT_AI_BASE_URL,
    val apiKey: String = "",
    val selectedModel: String = "",
    val availableModels: List<String> = emptyList(),
    val lastTestedMs: Long = 0L,
    val lastTestStatus: String = "Chưa kiểm tra",
) {
    /**
     * True with a non-blank URL and key, even when selectedModel is still empty.
     */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && apiKey.isNotBlank()

    companion object {
        const val DEFAULT_AI_BASE_URL = "https://ai-gateway.example/v1"
    }
}
