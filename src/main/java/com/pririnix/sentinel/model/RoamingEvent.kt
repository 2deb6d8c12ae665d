/*
 * Serializable record of a Wi-Fi move between two BSSIDs; timestampMs defaults to wall-clock
 * milliseconds at construction.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class RoamingEvent(
    val timestampMs: Long = System.currentTimeMillis(),
    val ssid: String,
    val fromBssid: String,
    val toBssid: String,
    val rssiDbm: Int,
    val frequencyMhz: Int,
    val linkSpeedMbps: Int,
)
