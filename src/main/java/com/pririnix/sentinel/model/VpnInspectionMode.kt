package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * Chế độ phân tích của VPN: DPI (deep packet inspection) đầy đủ
 * hoặc chỉ lọc DNS.
 */
@Serializable
enum class VpnInspectionMode(val labelVi: String, val subtitleVi: String) {
    /**
     * Only the constant name is serialized; both label strings are display text.
     */
    FULL_DPI("Full DPI Firewall", "Kiểm tra & lọc toàn bộ TCP/UDP/DNS/TLS/HTTP + DLP + PCAP"),
    DNS_GUARD("DNS Guard (Siêu nhẹ)", "Chặn tên miền độc hại & phát hiện DNS Tunneling");
}
