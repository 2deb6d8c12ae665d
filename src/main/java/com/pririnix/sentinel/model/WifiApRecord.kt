/*
 * Holds one scanned Wi-Fi access point's identity, signal, frequency, channel and security details
 * as a serializable immutable value.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can encode and decode this record; input lacking isCurrentAp decodes with
 * it set to false.
 */
@Serializable
data class WifiApRecord(
    val ssid: String,
    val bssid: String,
    val vendor: String,
    val rssiDbm: Int,
    val frequencyMhz: Int,
    val channel: Int,
    val band: String,
    val channelWidthMhz: Int,
    val capabilities: String,
    val securitySummary: String,
    val isInsecure: Boolean,
    val isCurrentAp: Boolean = false
)
