/*
 * Renders a MikroTik RouterOS REST snapshot as text lines in a column: a header with the URL, then
 * either the error in crimson or the device status. The status path shows the name and version,
 * uptime, CPU and memory, a capped interface list, and DHCP lease and log sections when those
 * lists are present. Each list heading prints a count taken from the snapshot, while the lines
 * below it are truncated, so a heading count can exceed the lines shown.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.MikroTikRestSnapshot
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun ColumnScope.MikroTikCardContent(
    snap: MikroTikRestSnapshot,
    palette: HyperPalette
) {
    Text(
        text = "Trạng thái MikroTik REST HTTPS (${snap.url})",
        color = palette.textPrimary,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(modifier = Modifier.height(6.dp))
    if (snap.error != null) {
        Text(text = "Lỗi: ${snap.error}", color = HyperColors.HyperCrimson, fontSize = 12.sp)
    } else {
        // ifBlank falls back to the board name when identity is empty or whitespace.
        Text(
            text = "${snap.identity.ifBlank { snap.boardName }} • RouterOS ${snap.version}",
            color = HyperColors.HyperBlue,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Uptime: ${snap.uptime} • CPU: ${snap.cpuLoad}% • RAM: ${snap.freeMemory}/${snap.totalMemory}",
            color = palette.textSecondary,
            fontSize = 11.5.sp,
            fontFamily = FontFamily.Monospace
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The heading prints interfacesCount rather than the list size. With 30 interfaces, only 8
        // lines follow, and the heading still appears when the summary list is empty.
        Text("Interfaces (${snap.interfacesCount}):", color = palette.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        snap.interfacesSummary.take(8).forEach { line ->
            Text(text = "• $line", color = palette.textSecondary, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
        }
        // Unlike the interface section, this section and the log section are omitted entirely when
        // their lists are empty.
        if (snap.dhcpLeasesSummary.isNotEmpty()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text("DHCP Leases (${snap.dhcpLeasesCount}):", color = palette.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            snap.dhcpLeasesSummary.take(10).forEach { line ->
                Text(text = "• $line", color = palette.textSecondary, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
            }
        }
        if (snap.recentLogs.isNotEmpty()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text("Log RouterOS mới nhất (AI có thể phân tích trực tiếp):", color = palette.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            // Log lines have no bullet, and only the first 12 entries are shown, in list order.
            snap.recentLogs.take(12).forEach { logLine ->
                Text(text = logLine, color = palette.textMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
