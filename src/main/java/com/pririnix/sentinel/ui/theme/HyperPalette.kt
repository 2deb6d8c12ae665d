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
) {
    // --- names the screens read, standing for the colours above ---
    val onSurface get() = textPrimary
    val bgCard get() = surface
    val bgRaised get() = surfaceElevated
    val bgHover get() = surfaceSubtle
    val padBg get() = surfaceSubtle
    val accent get() = HyperColors.HyperBlue
    val gradientBlue get() = HyperColors.HyperBlue
    val purple get() = HyperColors.HyperIndigo
    val violet get() = HyperColors.HyperIndigo
    val gradientPurple get() = HyperColors.HyperIndigo
    val cyan get() = HyperColors.HyperCyan
    val green get() = HyperColors.HyperEmerald
    val teal get() = HyperColors.HyperEmerald
    val amber get() = HyperColors.HyperAmber
    val red get() = HyperColors.HyperCrimson
}
