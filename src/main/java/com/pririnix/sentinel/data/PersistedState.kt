package com.pririnix.sentinel.data

import com.pririnix.sentinel.model.AiMessage
import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.model.ConfigBackupRecord
import com.pririnix.sentinel.model.FirewallRule
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.RoamingEvent
import com.pririnix.sentinel.model.SecurityAlert
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is missing and that value falls
 * back, e.g. dlpThresholdMb to 25. Internal, so SentinelRepository can load and save it.
 */
@Serializable
internal data class PersistedState(
    val devices: List<NetworkDevice> = emptyList(),
    val rules: List<FirewallRule> = emptyList(),
    val alerts: List<SecurityAlert> = emptyList(),
    val sites: List<CompanySiteProfile> = emptyList(),
    val activeSiteId: String = "",
    val configBackups: List<ConfigBackupRecord> = emptyList(),
    val aiHistory: List<AiMessage> = emptyList(),
    val roamingHistory: List<RoamingEvent> = emptyList(),
    val knownGatewayMac: String = "",
    val dlpThresholdMb: Int = 25,
    val darkTheme: Boolean = false,
    val flagSecureEnabled: Boolean = true,
    val biometricLockEnabled: Boolean = false
)
