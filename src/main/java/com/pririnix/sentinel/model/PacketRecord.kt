/*
 * Holds one packet's addressing, size, TCP flags, host and layer-7 text, and its allowed/risk
 * verdict as an immutable, serializable record; every field but the id, protocol, direction,
 * endpoints and size has a default.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * When a decoded record lacks timestampMs, the default runs at decode time, so it takes the moment
 * of decoding, not of capture.
 */
@Serializable
data class PacketRecord(
    val id: Long,
    val timestampMs: Long = System.currentTimeMillis(),
    val protocol: PacketProtocol,
    val direction: TrafficDirection,
    val srcIp: String,
    val srcPort: Int,
    val dstIp: String,
    val dstPort: Int,
    val sizeBytes: Int,
    val ttl: Int = 64,
    val tcpFlags: String = "",
    val hostOrSni: String = "",
    val l7Summary : String = "",
    val action: PacketAction = PacketAction.ALLOWED,
    val risk: RiskLevel = RiskLevel.SAFE,
    val threatReason : String = "",
    val sourceEngine : String = "VPN-DPI",
    val hexPreview : String = ""
)
