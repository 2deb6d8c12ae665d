package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Một tin nhắn trong hội thoại AI.
 */
@Serializable
data class AiMessage(
    val id: String,
    val timestampMs: Long = System.currentTimeMillis(),
    val role: String,
    val modeLabel: String = "",
    val modelUsed: String = "",
    val content: String,
    val suggestedRules: List<AiSuggestedRule> = emptyList()
)
