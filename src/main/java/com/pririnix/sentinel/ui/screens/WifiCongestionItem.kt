/*
 * Renders a card that lists the per-channel congestion entries of the current Wi-Fi scan snapshot,
 * one row per entry in the snapshot's order. Reading scanState.value inside the composable ties
 * recomposition to changes of that State. Each row's figures are colored by the sum of its
 * same-channel and overlapping access-point counts.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.WifiScanSnapshot
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * The LazyItemScope receiver only lets this be called from a lazy list item, since the body never
 * uses it. An empty congestion list leaves just the title in the card.
 */
@Composable
internal fun LazyItemScope.WifiCongestionItem(palette: HyperPalette, scanState: State<WifiScanSnapshot>) {
    HyperCard(padding = 14.dp) {
        Text("Mức độ Chồng kênh (Channel Overlap)", color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(6.dp))
        scanState.value.congestion.forEach { cong ->
            // Five or more competing APs is congested, two or more is busy
            val overlapColor = if (cong.apCount + cong.overlappingCount >= 5) HyperColors.HyperCrimson else if (cong.apCount + cong.overlappingCount >= 2) HyperColors.HyperAmber else HyperColors.HyperEmerald
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("${cong.band} • CH ${cong.channel}", color = palette.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                // Worked example: apCount 3 plus overlappingCount 1 gives 4, which is at least 2
                // but under 5, so this text is amber. 0 plus 5 gives crimson, and 1 plus 0 gives
                // emerald.
                Text("${cong.apCount} trùng • ${cong.overlappingCount} chồng lấn • Max ${cong.strongestRssi}dBm", color = overlapColor, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
