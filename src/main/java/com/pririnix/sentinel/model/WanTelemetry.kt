/*
 * Holds one serializable snapshot of WAN state: public address, provider, location, DNS check
 * result and speed-test figures, with placeholder defaults before any measurement.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer; missing fields decode to these defaults.
 */
@Serializable
data class WanTelemetry(
    val publicIp: String = "Đang kiểm tra...",
    val isp: String = "—",
    val asn: String = "—",
    val country: String = "—",
    val city: String = "—",
    val lastUpdatedMs: Long = 0,
    val dnsIntegrityOk: Boolean = true,
    val dnsIntegrityNote: String = "Chưa kiểm tra",
    val downloadMbps: Double = 0.0,
    val uploadMbps: Double = 0.0,
    val speedTestStatus: String = "Sẵn sàng"
)
