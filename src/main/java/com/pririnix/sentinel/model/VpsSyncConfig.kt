/*
 * Serializable settings for syncing with a remote server, plus the time and status of the last
 * sync.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class VpsSyncConfig(
    val baseUrl: String = DEFAULT_VPS_URL,
    val apiToken: String = "",
    val agentName: String = "Android-SOC-Admin",
    val autoSyncOnWatchdog: Boolean = false,
    val lastSyncMs: Long = 0L,
    val lastSyncStatus: String = "Chưa đồng bộ"
) {
    companion object {
        const val DEFAULT_VPS_URL = "https://soc.vps-host.example"
    }
    /**
     * Both URL and token must be non-blank, so a default config with its empty token reports
     * false.
     */
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank() && apiToken.isNotBlank()
}
