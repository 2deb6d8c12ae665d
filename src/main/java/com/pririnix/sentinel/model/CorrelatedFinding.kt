/*
 * Describes one serializable finding with a severity, affected IPs that default to empty, and a
 * recommended action that defaults to blank.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class CorrelatedFinding(
    val id: String,
    val severity: AlertSeverity,
    val title: String,
    val detail: String,
    val affectedIps: List<String> = emptyList(),
    val recommendedAction: String = ""
)
