/*
 * Defines the fixed set of AI analysis modes, each holding a Vietnamese label and a short
 * Vietnamese subtitle describing what that mode covers.
 */
package com.pririnix.sentinel.model

/**
 * Chế độ phân tích AI, mỗi chế độ có nhãn và mô tả ngắn tiếng Việt.
 */
enum class AiAnalysisMode(
    val labelVi: String,
    val subtitleVi: String
) {
    /**
     * Declared first, so its ordinal is 0 and it comes first when iterating entries or values().
     */
    SOC_DIAGNOSIS(
        labelVi = "SOC 360°",
        subtitleVi = "Chẩn đoán tổng thể, tương quan đa tầng & 3-5 bước kiểm tra an toàn"
    ),
    THREAT_HUNT(
        labelVi = "Săn tấn công",
        subtitleVi = "Truy tìm Evil Twin, MITM, C2, Port Scan & rò rỉ dữ liệu DLP"
    ),
    ROUTER_LOG_ANALYSIS(
        labelVi = "Router / DPI",
        subtitleVi = "Đọc log RouterOS/UniFi/OpenWrt, Syslog & gói tin bị chặn"
    ),
    WIFI_RF_OPTIMIZATION(
        labelVi = "Wi-Fi / Roaming",
        subtitleVi = "Phân tích chồng kênh 2.4/5/6GHz, nhiễu RF & lịch sử Roaming"
    ),
    CONFIG_DIFF_ADVISOR(
        labelVi = "Config Diff",
        subtitleVi = "Sinh bản vá cấu hình MikroTik/OpenWrt/Cisco kèm Backup & Rollback"
    ),
    /**
     * Declared last, with ordinal 5, so entries added after it leave the ordinals of earlier modes
     * unchanged.
     */
    FIREWALL_RULE_GEN(
        labelVi = "Sinh luật chặn",
        subtitleVi = "Đề xuất luật chặn IP/Domain/Port để duyệt áp dụng 1 chạm"
    )
}
