/*
 * Holds one serializable snapshot of the device's network link; the defaults describe a
 * disconnected state with no transport.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Nothing here keeps prefixLength and subnetMask in step; they agree only by default, since 24
 * matches 255.255.255.0.
 */
@Serializable
data class LocalNetworkSnapshot(
    val isConnected: Boolean = false,
    val interfaceName: String = "",
    val localIp: String = "",
    val prefixLength: Int = 24,
    val subnetMask: String = "255.255.255.0",
    val subnetCidr: String = "",
    val gatewayIp: String = "",
    val gatewayMac: String = "",
    val dnsServers: List<String> = emptyList(),
    val wifiSsid: String = "",
    val wifiBssid: String = "",
    val rssiDbm: Int = 0,
    val linkSpeedMbps: Int = 0,
    val frequencyMhz: Int = 0,
    val transportType: String = "NONE"
)
