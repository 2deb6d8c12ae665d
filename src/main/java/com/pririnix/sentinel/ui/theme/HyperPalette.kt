package com.pririnix.sentinel.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Bảng màu theo lớp bề mặt (background / surface / surfaceElevated / ...), có bản sáng và bản tối.
 */
data class HyperPalette(
    // --- zone / surfaces ---
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val surfaceSubtle: Color,
    val border: Color,
    // --- chữ ---
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    // --- nền thanh điều hướng nổi ---
    val navCapsule: Color,
)
