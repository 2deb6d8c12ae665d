/*
 * Renders the router's summary card: identity and board name, RouterOS version with uptime, then a
 * row of CPU and memory badges. The ip parameter is only used when the router reports no identity.
 * Each value is shown as stored in the info object, except memory sizes, which pass through
 * formatBytes.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.MikroTikResourceInfo
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.formatBytes
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

// CPU/RAM, uptime, thông tin định danh.
@Composable
internal fun LazyItemScope.DeviceMikroTikSummaryItem(
    info: MikroTikResourceInfo,
    p: HyperPalette,
    ip: String,
) {
        HyperCard {
            // ifBlank treats an empty or whitespace-only identity as missing and falls back to the
            // ip the caller passed.
            val identity = info.identity.ifBlank { ip }
            Text("$identity • ${info.boardName}", color = p.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Version and uptime are printed exactly as given, with no parsing or reformatting.
            Text(
                "RouterOS ${info.version} • Uptime ${info.uptime}",
                color = p.textSecondary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The badge turns crimson only above 80 percent. A load of exactly 80 stays blue,
                // and 81 turns crimson.
                HyperBadge("CPU ${info.cpuLoadPercent}%", if (info.cpuLoadPercent > 80) HyperColors.HyperCrimson else HyperColors.HyperBlue)
                // Shows free memory over total, both in formatBytes units. The color stays emerald
                // whatever the ratio, so low free memory is not highlighted.
                HyperBadge("RAM trống ${formatBytes(info.freeMemoryBytes)}/${formatBytes(info.totalMemoryBytes)}", HyperColors.HyperEmerald)
            }
        }
}
