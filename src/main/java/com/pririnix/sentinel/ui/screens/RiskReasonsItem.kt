/*
 * Renders, as one lazy-list card, the reasons a device is rated risky. The heading is tinted with
 * the colour riskColor() returns for the device's riskLevel, and one warning-marked line follows
 * for each entry in riskReasons.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.riskColor
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.RiskReasonsItem(device: NetworkDevice, palette: HyperPalette) {
    HyperCard(padding = 14.dp) {
        Text("Phân tích Rủi ro Bảo mật", color = device.riskLevel.riskColor(), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Each reason gets 2dp of vertical padding, so lines sit 4dp apart; an empty riskReasons
        // list leaves the heading and spacer with no lines.
        device.riskReasons.forEach { reason ->
            Text("⚠ $reason", color = palette.textPrimary, fontSize = 12.sp, modifier = Modifier.padding(vertical = 2.dp))
        }
    }
}
