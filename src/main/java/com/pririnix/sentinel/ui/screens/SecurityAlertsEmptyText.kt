/*
 * Draws a fixed message saying that no IDS, DLP or ARP alerts exist, in secondary color at 13 sp.
 * As a ColumnScope extension, it needs a column receiver, such as the card's content.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.theme.HyperPalette

internal class SecurityAlertsEmptyText(private val palette: HyperPalette) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = "Hệ thống sạch — chưa có cảnh báo IDS / DLP / ARP nào.",
            color = palette.textSecondary,
            fontSize = 13.sp
        )
    }
}
