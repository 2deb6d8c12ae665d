/*
 * Renders the body of one ping target card inside a column: a header row with the label and host
 * on the left and a status badge on the right, then a monospace statistics line once pings have
 * been sent. All displayed values come from PingTargetStats, and the caller's ok flag only changes
 * the badge colour.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.PingTargetStats
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

import java.util.Locale

@Composable
internal fun ColumnScope.PingTargetContent(stats: PingTargetStats, palette: HyperPalette, ok: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stats.label, color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            Text(stats.host, color = palette.textMuted, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace)
        }
        // A non-negative last RTT wins first; otherwise sent decides between the waiting text and
        // TIMEOUT, so lastRttMs = -1 with sent = 5 shows TIMEOUT.
        val rttPrimary = when {
            stats.lastRttMs >= 0 -> "${stats.lastRttMs} ms"
            stats.sent == 0 -> "Chờ đo"
            else -> "TIMEOUT"
        }
        // sent == 0 is checked before ok, so an unsent target is always blue whatever ok says.
        val accent = when {
            stats.sent == 0 -> HyperColors.HyperBlue
            ok -> HyperColors.HyperEmerald
            else -> HyperColors.HyperCrimson
        }
        HyperBadge(rttPrimary, accent)
    }
    if (stats.sent > 0) {
        Spacer(Modifier.height(6.dp))
        // Locale.US keeps a dot as the decimal separator, so avg 12.345 prints "12.3ms", and %%
        // prints a literal percent sign.
        Text(
            text = String.format(Locale.US, "Min %dms • Avg %.1fms • Max %dms • Jitter %.1fms • Loss %.1f%% (%d/%d)", stats.minRttMs, stats.avgRttMs, stats.maxRttMs, stats.jitterMs, stats.lossPercent, stats.lost, stats.sent),
            color = palette.textSecondary,
            fontSize = 10.5.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
