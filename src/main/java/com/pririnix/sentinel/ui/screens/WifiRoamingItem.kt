/*
 * Renders a card of Wi-Fi roaming events from the given State: a title with the full event count,
 * then one monospace line per listed event.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.RoamingEvent
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.formatTimestamp
import com.pririnix.sentinel.ui.theme.HyperPalette

import kotlin.text.takeLast

@Composable
internal fun WifiRoamingItem(palette: HyperPalette, roamingHistoryState: State<List<RoamingEvent>>) {
    HyperCard(padding = 14.dp) {
        // The count is the whole list's size, not the number of lines shown, so 12 events show 12
        // here but only eight lines below.
        Text("Lịch sử Chuyển vùng Wi-Fi (Roaming History • ${roamingHistoryState.value.size})", color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        // Each BSSID is cut to its last eight characters, so "aa:bb:cc:dd:ee:ff" shows as
        // "dd:ee:ff", and shorter strings stay whole.
        Spacer(modifier = Modifier.height(6.dp))
        // Only the eight most recent events are listed
        roamingHistoryState.value.take(8).forEach { ev ->
            Text(
                text = "${formatTimestamp(ev.timestampMs)}  ${ev.ssid}: ${ev.fromBssid.takeLast(8)} -> ${ev.toBssid.takeLast(8)} (${ev.rssiDbm}dBm, ${ev.linkSpeedMbps}Mbps)",
                color = palette.textSecondary, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace
            )
        }
    }
}
