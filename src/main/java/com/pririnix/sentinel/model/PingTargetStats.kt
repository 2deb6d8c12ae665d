/*
 * Holds one ping target's latency figures as a serializable value, with round-trip fields
 * defaulting to -1 and the counters to zero.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/** Latency statistics for one ping target. */
@Serializable
data class PingTargetStats(
    val label: String,
    val host: String,
    val lastRttMs: Long = -1L,
    val minRttMs: Long = -1L,
    val avgRttMs: Double = -1.0,
    val maxRttMs: Long = -1L,
    val jitterMs: Double = 0.0,
    val sent: Int = 0,
    val lost: Int = 0,
    val historyMs: List<Long> = emptyList()
) {
    /**
     * Zero sent gives 0.0 instead of dividing by zero; for example, 1 lost of 4 sent gives 25.0.
     */
    val lossPercent: Double get() = if (sent == 0) 0.0 else (lost.toDouble() / sent) * 100.0
}
