/*
 * Defines the fixed set of main navigation tabs, each pairing a display label with a rounded
 * Material icon.
 */
package com.pririnix.sentinel.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Ordinals follow declaration order, so reordering constants changes each tab's ordinal and its
 * position in entries.
 */
enum class MainNavTab(val label: String, val icon: ImageVector) {
    DASHBOARD("Tổng quan", Icons.Rounded.Dashboard),
    DEVICES("Thiết bị", Icons.Rounded.Devices),
    PACKETS("Gói tin", Icons.Rounded.Shield),
    AI_SOC("AI SOC", Icons.Rounded.AutoAwesome),
    WAN_TOOLS("WAN / IT", Icons.Rounded.Terminal),
}
