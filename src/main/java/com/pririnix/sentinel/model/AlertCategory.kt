/*
 * Lists the alert categories, each paired with a Vietnamese label for display.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * kotlinx serialization encodes constants by name, so renaming one changes stored or transmitted
 * values.
 */
@Serializable
enum class AlertCategory(val labelVi: String) {
    ROGUE_DEVICE("Thiết bị lạ"),
    ARP_SPOOF("Giả mạo ARP"),
    EXFILTRATION_DLP("Rò rỉ dữ liệu DLP"),
    DNS_TUNNEL("DNS Tunneling"),
    ATTACK_INTRUSION("Tấn công / Xâm nhập"),
    FIREWALL_BLOCK("Chặn tường lửa"),
    VULNERABILITY("Lỗ hổng dịch vụ"),
    WAN_OUTAGE("Sự cố WAN"),
    SYSLOG_SECURITY("Cảnh báo Router/Syslog")
}
