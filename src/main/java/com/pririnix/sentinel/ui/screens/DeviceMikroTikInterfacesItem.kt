/*
 * Builds one lazy-list card whose heading counts interfaces, DHCP leases and active connections,
 * followed by a row per interface with its running state and byte counters. The heading counts use
 * the full lists, while only 12 rows are drawn, so the heading can report more interfaces than
 * appear below.
 */
package com.pririnix.sentinel.ui.screens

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
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.formatBytes
import com.pririnix.sentinel.ui.theme.HyperPalette

// Tổng quan interface + DHCP lease + connection.
@Composable
internal fun LazyItemScope.DeviceMikroTikInterfacesItem(
    info: MikroTikResourceInfo,
    p: HyperPalette,
) {
        HyperCard {
            Text(
                "Interfaces (${info.interfaces.size}) • DHCP Leases (${info.dhcpLeases.size}) • Connections (${info.activeConnections.size})",
                color = p.textPrimary,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            // Interfaces past the twelfth are not drawn but are still counted in the heading
            // above.
            info.interfaces.take(12).forEach { iface ->
                val name = iface["name"].orEmpty()
                // Only the exact string "true" counts as running; a missing key, "false" or any
                // other text is shown as down.
                val running = iface["running"] == "true"
                // A missing or non-numeric counter falls back to 0, so the row still renders with
                // zero bytes instead of failing; the same holds for TX below.
                val rx = iface["rx-byte"]?.toLongOrNull() ?: 0L
                val tx = iface["tx-byte"]?.toLongOrNull() ?: 0L
                // Running interfaces get a filled dot and primary text color, others a hollow dot
                // and muted color. The type shows as empty parentheses when absent.
                Text(
                    "${if (running) "●" else "○"} $name (${iface["type"].orEmpty()})  RX:${formatBytes(rx)}  TX:${formatBytes(tx)}",
                    color = if (running) p.textPrimary else p.textMuted,
                    fontSize = 11.5.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
}
