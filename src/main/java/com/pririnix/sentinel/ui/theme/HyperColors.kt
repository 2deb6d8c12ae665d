package com.pririnix.sentinel.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Bảng màu thương hiệu & trạng thái dùng chung cho cả giao diện sáng và tối.
 */
object HyperColors {
    // ── Thương hiệu ──
    val HyperBlue            = Color(0xFF0D84FF)   // Primary
    /**
     * The Soft tints, Cyan and Amber belong to neither Material color scheme, so code reads them
     * from here directly.
     */
    val HyperBlueSoft        = Color(0xFFE7F2FF)
    val HyperBlueDarkSoft    = Color(0xFF132C4D)
    val HyperIndigo          = Color(0xFF5E5CE6)   // Secondary
    val HyperCyan            = Color(0xFF00A8E8)

    // ── Trạng thái / cảnh báo ──
    val HyperEmerald         = Color(0xFF00B884)   // Tertiary
    val HyperAmber           = Color(0xFFFF9500)   // Cảnh báo
    val HyperCrimson         = Color(0xFFFF3B30)   // Error
}
