package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Defaults give score 100 with no findings; an absent generatedAtMs is filled with decode time.
 */
@Serializable
data class CorrelationReport(
    val generatedAtMs: Long = System.currentTimeMillis(),
    val healthScore: Int = 100,
    val threatLevelLabel: String = "Ổn định",
    val findings: List<CorrelatedFinding> = emptyList(),
    val evilTwinCount: Int = 0,
    val exposedOutboundCount: Int = 0,
    val fusedFromRouterCount: Int = 0              // có bao nhiêu finding kết hợp dữ liệu router
)
