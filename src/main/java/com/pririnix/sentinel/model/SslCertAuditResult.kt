package com.pririnix.sentinel.model

data class SslCertAuditResult(
    val host: String,
    val port: Int,
    val protocol: String,
    val cipherSuite: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validUntil: String,
    val daysRemaining: Long,
    val sans: List<String>,
    val isSelfSigned: Boolean,
    val error: String? = null,
)
