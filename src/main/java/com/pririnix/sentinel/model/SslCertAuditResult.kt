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
) {
    /** A legacy protocol (SSL 3, TLS 1.0/1.1) or a broken cipher (RC4, DES/3DES, NULL, EXPORT, anonymous). */
    val hasWeakTls: Boolean
        get() = protocol in setOf("SSLv3", "TLSv1", "TLSv1.1") ||
            listOf("RC4", "DES", "NULL", "EXPORT", "anon").any { cipherSuite.contains(it) }

    /** What the handshake showed to be at risk; empty for a clean certificate. */
    val riskMessages: List<String>
        get() = buildList {
            error?.let { add("Handshake failed: $it") }
            if (error == null && daysRemaining < 0) add("Certificate expired")
            else if (error == null && daysRemaining < 30) add("Certificate expires in $daysRemaining day(s)")
            if (isSelfSigned) add("Self-signed certificate (not trusted by clients)")
            if (hasWeakTls) add("Weak TLS: $protocol / $cipherSuite")
        }

    /** A for a clean certificate, B when it expires within 30 days, C when self-signed or weak, D when failed or expired. */
    val grade: String
        get() = when {
            error != null || daysRemaining < 0 -> "D"
            isSelfSigned || hasWeakTls -> "C"
            daysRemaining < 30 -> "B"
            else -> "A"
        }
}
