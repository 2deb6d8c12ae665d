/*
 * Serializable congestion summary for one band and channel, with access-point counts and strongest
 * RSSI.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelCongestionInfo(
    val band: String,
    val channel: Int,
    val apCount: Int,
    val overlappingCount: Int,
    val strongestRssi: Int
)
