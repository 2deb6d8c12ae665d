/*
 * Emits one explanatory text into a column. It tells the user that profiles are made per company
 * or office from SSID, BSSID, gateway and subnet, and are matched automatically on arrival.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.theme.HyperPalette

internal class SiteIntroCard(
    private val palette: HyperPalette
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "Tạo hồ sơ cho từng công ty / văn phòng theo SSID, BSSID, Gateway và Subnet. Khi bạn đến chi nhánh nào, app sẽ tự nhận diện hồ sơ mạng tương ứng.",
            color = palette.textSecondary, fontSize = 12.sp
        )
    }
}
