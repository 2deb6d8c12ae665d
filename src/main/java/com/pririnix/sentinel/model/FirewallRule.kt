package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * 防火墙 / 访问控制规则。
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
