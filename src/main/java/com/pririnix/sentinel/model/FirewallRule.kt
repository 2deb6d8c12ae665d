package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Firewall / access-control rule.
 */
@Serializable
data class FirewallRule(
    val id: String,
    val type: RuleType,
    val value: String,
    val enabled: Boolean = true,
    val description: String = "",
    val hitCount: Long = 0,
    val createdAtMs: Long = System.currentTimeMillis(),
)
