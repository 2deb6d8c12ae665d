/*
 * Holds one scanned network host as an immutable serializable record with its identity, status,
 * port findings, risk result and timestamps. Two getters derive a deduplication key and a display
 * name from the stored fields on each access.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * The derived getters below have no backing field, so kotlinx serialization leaves them out of the
 * encoded form.
 */
@Serializable
data class NetworkDevice(
    val ip: String,
    val mac: String = "",
    val hostname: String = "",
    val customLabel: String = "",
    val vendor: String = "Không xác định",
    val category: DeviceCategory = DeviceCategory.UNKNOWN,
    val isOnline: Boolean = true,
    val isTrusted: Boolean = false,
    val isGateway: Boolean = false,
    val isLocalDevice: Boolean = false,
    val rttMs: Long = -1L,
    val openPorts: List<PortFinding> = emptyList(),
    val discoveredServices: List<String> = emptyList(),
    val osHint: String = "",
    val riskLevel: RiskLevel = RiskLevel.SAFE,
    val riskReasons: List<String> = emptyList(),
    val firstSeenEpochMs: Long = System.currentTimeMillis(),
    val lastSeenEpochMs: Long = System.currentTimeMillis(),
    val webAdminPort: Int? = null,
    val rtspUrl: String = "",
    val onvifEndpoint: String = ""
) {
    /** Dedup key: MAC if known, else IP */
    val uniqueKey: String get() = if (mac.isNotBlank() && mac != "00:00:00:00:00:00")
        /**
         * Uppercasing makes "aa:bb:…" and "AA:BB:…" yield the same key; a blank MAC falls back to
         * the IP.
         */
        mac.uppercase() else ip

    val displayName: String
        get() = customLabel.ifBlank { hostname.ifBlank { "$vendor ($ip)" } }
}
