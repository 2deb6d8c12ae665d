/*
 * Serializable per-destination traffic totals, with an exfiltration flag.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class DlpDestinationStat(
    val destination: String,
    val ip: String,
    val bytesOut: Long,
    val bytesIn: Long,
    val packetCount: Long,
    val flaggedExfil: Boolean = false,
    val lastSeenMs: Long = System.currentTimeMillis()
)
