/*
 * Holds one Wi-Fi scan result: access points, per-channel congestion and recommended channels,
 * serializable through kotlinx.serialization.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so the no-argument constructor works and decoding fills any absent
 * key with its default.
 */
@Serializable
data class WifiScanSnapshot(
    val scannedAtMs: Long = 0L,
    val isStaleWarning: Boolean = false,
    val permissionGranted: Boolean = true,
    val statusNote: String = "Chưa quét Wi-Fi",
    val accessPoints: List<WifiApRecord> = emptyList(),
    val congestion: List<ChannelCongestionInfo> = emptyList(),
    val recommended24Channel: Int = 1,
    val recommended5Channel: Int = 36
)
