/*
 * Renders one traceroute hop as a row, with the zero-padded TTL and hop IP on the left in
 * monospace and a round-trip-time badge on the right. The class only holds the hop and palette.
 * Callers invoke Content on a ColumnScope receiver, for example through with(...).
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.engine.wan.WanMonitorEngine
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class TracerouteHopContent(
    private val hop: WanMonitorEngine.TracerouteHop,
    private val palette: HyperPalette,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // padStart only pads short values: ttl 3 gives "Hop 03", while 12 or 123 print
            // unchanged.
            Text(
                text = "Hop ${hop.ttl.toString().padStart(2, '0')}   ${hop.hopIp}",
                color = palette.textPrimary,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // A negative RTT means the hop did not answer.
            HyperBadge(
                text = if (hop.rttMs >= 0) "${hop.rttMs} ms" else "* * *",
                color = when {
                    // This is checked before the RTT, so a hop that reached the target is emerald
                    // whatever its rttMs is.
                    hop.reachedTarget -> HyperColors.HyperEmerald
                    hop.rttMs >= 0 -> HyperColors.HyperBlue
                    else -> palette.textMuted
                },
            )
        }
    }
}
