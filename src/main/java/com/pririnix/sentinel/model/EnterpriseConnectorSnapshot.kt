package com.pririnix.sentinel.model

/**
 * 企业级连接器的只读快照。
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
