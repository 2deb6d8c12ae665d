/*
 * Describes one security alert as a serializable value; omitted timestamp takes the construction
 * time, IPs stay empty, acknowledged starts false.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class SecurityAlert(
    val id: String,
    val timestampMs: Long = System.currentTimeMillis(),
    val severity: AlertSeverity,
    val category: AlertCategory,
    val title: String,
    val detail: String,
    val sourceIp: String = "",
    val targetIp: String = "",
    val acknowledged: Boolean = false
)
