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
    DNS_GUARD("DNS Guard (Siêu nhẹ)", "Chặn tên miền độc hại & phát hiện DNS Tunneling"),
    /** Routes like FULL_DPI and applies every rule, but never scans payload content for secrets. */
    METADATA("Metadata (Mức 1)", "Đọc header IP/TCP/UDP, tên miền DNS & SNI/ALPN; không quét nội dung payload"),
    /** FULL_DPI plus the local Root CA the app shares; the VPN does not decrypt TLS (SNI/ALPN only). */
    TLS_MITM("TLS MITM & Root CA (Mức 2)", "Full DPI + Root CA cục bộ để cài đặt; chặn HTTPS theo SNI, không giải mã nội dung TLS");
}
