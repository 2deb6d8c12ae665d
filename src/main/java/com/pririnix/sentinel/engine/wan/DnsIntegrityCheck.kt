package com.pririnix.sentinel.engine.wan

/**
 * Kiểm tra toàn vẹn DNS bằng cách truy vấn trực tiếp 1.1.1.1:53 (UDP).
 * Nếu không nhận được phản hồi hợp lệ từ 1.1.1.1 (hoặc trả về kết quả lạ),
 * coi là nghi bị hijack.
 */
internal suspend fun verifyDnsIntegrity(localDns: String?): Pair<Boolean, String> {
    val test = "one.one.one.one"
    val cloudflare = DnsWhoisSubnetTools.dnsDig(test, "A", System.getProperty("netsentinel.dns.integrityResolver", "1.1.1.1"))
    val localRes = if (!localDns.isNullOrBlank()) DnsWhoisSubnetTools.dnsDig(test, "A", localDns) else null

    val cloudflareIps = cloudflare.answers.map { it.value }.toSet()
    
    val expectedCf = setOf("1.1.1.1", "1.0.0.1")
    
    return when {
        cloudflareIps.isEmpty() ->
            false to "Không thể truy vấn DNS trực tiếp tới 1.1.1.1 (cổng UDP 53 có thể bị chặn/ép chuyển hướng)"
        // One known address is enough to pass; extra answers alongside it are not flagged.
        cloudflareIps.intersect(expectedCf).isEmpty() ->
            false to "CẢNH BÁO DNS HIJACK: 1.1.1.1 trả về ${cloudflareIps.joinToString()} thay vì 1.1.1.1/1.0.0.1!"
        localRes != null && localRes.answers.isNotEmpty() -> {
            val localIps = localRes.answers.map { it.value }.toSet()
            if (localIps.intersect(expectedCf).isEmpty()) {
                false to "CẢNH BÁO DNS nội bộ ($localDns) trả kết quả sai lệch: ${localIps.joinToString()}"
            } else {
                true to "DNS toàn vẹn (1.1.1.1 & DNS nội bộ $localDns khớp chuẩn)"
            }
        }
        else -> true to "DNS toàn vẹn (1.1.1.1 -> ${cloudflareIps.joinToString()})"
    }
}
