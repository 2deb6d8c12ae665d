/*
 * Builds a light and a dark surface palette, a Material 3 color scheme for each mode, and one
 * shared typography, then applies them together through NetSentinelTheme. The color schemes reuse
 * palette fields for background, surface and text roles, so editing a palette entry also changes
 * the matching Material role. NetSentinelTheme chooses both by a single dark flag and publishes
 * the palette through LocalHyperPalette around MaterialTheme. Descendants can then read either
 * source and get matching colors. The palettes and schemes are private, so other code reaches them
 * only through the theme function or the composition local.
 */
package com.pririnix.sentinel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Light palette, also the default of LocalHyperPalette, so content read outside NetSentinelTheme
 * gets these colors. navCapsule has alpha 0xF7 over white, leaving the floating bar slightly
 * see-through.
 */
private val LightHyperPalette = HyperPalette(
    isDark = false,
    background       = Color(0xFFF2F4F8),
    surface          = Color(0xFFFFFFFF), // thẻ nổi bật
    surfaceElevated  = Color(0xFFFFFFFF), // popup/menu
    surfaceSubtle    = Color(0xFFEEF2F7),
    border           = Color(0xFFE4EAF3),
    textPrimary      = Color(0xFF101828),
    textSecondary    = Color(0xFF475467),
    textMuted        = Color(0xFF667085),
    navCapsule       = Color(0xF7FFFFFF), // trắng, hơi trong suốt
)

/**
 * Dark palette whose surfaces brighten step by step from background through surface and
 * surfaceElevated to surfaceSubtle, so stacked layers stay distinguishable. navCapsule keeps
 * partial alpha like the light one.
 */
private val DarkHyperPalette = HyperPalette(
    isDark = true,
    background       = Color(0xFF0A0D13),
    surface          = Color(0xFF141A24),
    surfaceElevated  = Color(0xFF1B2331),
    surfaceSubtle    = Color(0xFF1F2838),
    border           = Color(0xFF263144),
    textPrimary      = Color(0xFFF5F7FB),
    textSecondary    = Color(0xFFA7B4C8),
    textMuted        = Color(0xFF77859B),
    navCapsule       = Color(0xF5161D29), // tối, hơi trong suốt
)

/** CompositionLocal cung cấp bảng màu hiện hành cho các màn con. */
val LocalHyperPalette = staticCompositionLocalOf { LightHyperPalette }

/**
 * Must stay below LightHyperPalette, because top-level properties in a file initialize in textual
 * order and reading the palette earlier would give null. outline is its own literal, not the
 * palette border.
 */
private val HyperLightColorScheme = lightColorScheme(
    primary = HyperColors.HyperBlue,
    onPrimary = Color.White,
    secondary = HyperColors.HyperIndigo,
    onSecondary = Color.White,
    tertiary = HyperColors.HyperEmerald,
    background = LightHyperPalette.background,
    onBackground = LightHyperPalette.textPrimary,
    surface = LightHyperPalette.surface,
    onSurface = LightHyperPalette.textPrimary,
    surfaceVariant = LightHyperPalette.surfaceSubtle,
    onSurfaceVariant = LightHyperPalette.textSecondary,
    outline = Color(0xFFDCE3EE),
    error = HyperColors.HyperCrimson,
)

/**
 * Same ordering rule applies with DarkHyperPalette. Brand roles primary, secondary, tertiary and
 * error come from HyperColors, so they match the light scheme and do not change between modes.
 */
private val HyperDarkColorScheme = darkColorScheme(
    primary = HyperColors.HyperBlue,
    onPrimary = Color.White,
    secondary = HyperColors.HyperIndigo,
    onSecondary = Color.White,
    tertiary = HyperColors.HyperEmerald,
    background = DarkHyperPalette.background,
    onBackground = DarkHyperPalette.textPrimary,
    surface = DarkHyperPalette.surface,
    onSurface = DarkHyperPalette.textPrimary,
    surfaceVariant = DarkHyperPalette.surfaceSubtle,
    onSurfaceVariant = DarkHyperPalette.textSecondary,
    outline = Color(0xFF283347),
    error = HyperColors.HyperCrimson,
)

// --- Typography ---

val HyperTypography = Typography(
    // Tiêu đề trang lớn
    headlineLarge = TextStyle(
        fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp, letterSpacing = (-0.5).sp,
    ),
    // Tiêu đề đoạn
    headlineSmall = TextStyle(
        fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp, letterSpacing = (-0.3).sp,
    ),
    // Tiêu đề hàng
    titleMedium = TextStyle(
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp,
    ),
    // Nội dung mặc định
    bodyMedium = TextStyle(
        fontSize = 13.5.sp, fontWeight = FontWeight.Normal, lineHeight = 19.sp,
    ),
    // Nhãn metadata
    labelMedium = TextStyle(
        fontSize = 11.5.sp, fontWeight = FontWeight.Medium, lineHeight = 15.sp,
    ),
    // Nhãn dữ liệu kỹ thuật (monospace)
    labelSmall = TextStyle(
        fontFamily = FontFamily.Monospace, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp,
    ),
)

/**
 * Wraps content in the chosen palette, color scheme and HyperTypography.
 */
@Composable
fun NetSentinelTheme(dark: Boolean, content: @Composable () -> Unit) {
    // Palette and scheme are picked from the same flag, so they never come from different modes.
    val themePalette = if (dark) DarkHyperPalette else LightHyperPalette
    val themeMaterialColors = if (dark) HyperDarkColorScheme else HyperLightColorScheme
    // The provider sits outside MaterialTheme so content sees both. Because the local is static, a
    // new dark value recomposes the whole subtree rather than only the readers.
    CompositionLocalProvider(LocalHyperPalette provides themePalette) {
        MaterialTheme(colorScheme = themeMaterialColors, typography = HyperTypography, content = content)
    }
}
