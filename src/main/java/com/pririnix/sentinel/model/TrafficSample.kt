/*
 * One serializable traffic reading: per-second receive/send byte rates and packets, timestamped in
 * milliseconds.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class TrafficSample(
    val timestampMs: Long,
    val rxBytesPerSec: Long,
    val txBytesPerSec: Long,
    val packetsPerSec: Int,
)
