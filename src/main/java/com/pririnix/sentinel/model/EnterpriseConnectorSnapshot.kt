package com.pririnix.sentinel.model

/**
 * Read-only snapshot from an enterprise connector.
 */
data class EnterpriseConnectorSnapshot(
    val vendorLabel: String,
    val host: String,
    val summary: String,
    val metrics: List<Pair<String, String>> = emptyList(),
    val devicesOrClients: List<String> = emptyList(),
    val rawOutput: String = "",
    val error: String? = null,
)
