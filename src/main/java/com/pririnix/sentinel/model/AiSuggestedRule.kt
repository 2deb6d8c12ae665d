/*
 * Serializable rule proposal pairing a RuleType and value with its reason text.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class AiSuggestedRule(
    val type: RuleType,
    val value: String,
    val reason: String,
)
