/*
 * Holds one port result as a serializable value; protocol defaults to TCP, risk to SAFE.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

@Serializable
data class PortFinding(
    val port: Int,
    val protocol: String = "TCP",
    val service: String,
    val banner: String = "",
    val risk: RiskLevel = RiskLevel.SAFE,
    val note: String = ""
)
