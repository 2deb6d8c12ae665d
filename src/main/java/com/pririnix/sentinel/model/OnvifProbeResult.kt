/*
 * Holds the outcome of probing one ip and port; every other field defaults to empty or null, so a
 * partial result can still be built.
 */
package com.pririnix.sentinel.model

/**
 * The generated equals and hashCode compare snapshotBytes by array reference, not by its contents.
 */
data class OnvifProbeResult(
    val ip: String,
    val port: Int,
    val manufacturer: String = "",
    val model: String = "",
    val firmware: String = "",
    val serialNumber: String = "",
    val xAddr: String = "",
    val rtspCandidates: List<String> = emptyList(),
    val rtspStatus: String = "",
    val snapshotBytes: ByteArray? = null,
    val securityFindings: List<String> = emptyList(),
    val error: String? = null
)
