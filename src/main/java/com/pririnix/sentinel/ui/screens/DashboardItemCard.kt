/*
 * Renders one dashboard list item that shows packet-inspection traffic and lets the user flip the
 * VPN inspection mode. The caller passes live State holders, and each is read inside the
 * composable, so a change to any of them recomposes the parts that read it. The button reads
 * vpnMode, writes the opposite mode through vm.repo.setVpnMode and posts a toast. The displayed
 * mode changes only when vpnMode is updated elsewhere, because this code never writes that State.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.TrafficSample
import com.pririnix.sentinel.model.VpnInspectionMode
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.HyperTrafficSparkline
import com.pririnix.sentinel.ui.components.formatBytes
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item; the body does
 * not otherwise use the receiver.
 */
@Composable
fun LazyItemScope.DashboardItemCard(
    vpnMode: State<VpnInspectionMode>,
    vm: MainViewModel,
    palette: HyperPalette,
    collectorRunning: State<Boolean>,
    collectorStats: State<String>,
    trafficHistory: State<List<TrafficSample>>,
    totalPackets: State<Long>,
    blockedPackets: State<Long>,
    bytesOut: State<Long>,
    bytesIn: State<Long>,
) {
    HyperCard {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Lưu lượng & Kiểm tra Gói tin", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // While the collector runs, this line shows the collector's stats text; otherwise
                // it shows the current VPN mode label. For example, collectorRunning false with
                // FULL_DPI shows FULL_DPI's labelVi.
                Text(
                    if (collectorRunning.value) collectorStats.value else "Chế độ VPN: ${vpnMode.value.labelVi}",
                    color = palette.textSecondary,
                    fontSize = 11.5.sp,
                )
            }
            // Nút chuyển đổi VPN Mode ngay trên bảng điều khiển
            TextButton(
                onClick = {
                    val newMode = if (vpnMode.value == VpnInspectionMode.FULL_DPI)
                        VpnInspectionMode.DNS_GUARD else VpnInspectionMode.FULL_DPI
                    vm.repo.setVpnMode(newMode)
                    vm.postToast("Đã chuyển sang chế độ: ${newMode.labelVi} (tắt/bật lại DPI Shield để áp dụng)")
                },
            ) {
                // The toggle is two-way: FULL_DPI goes to DNS_GUARD and any other mode goes to
                // FULL_DPI, so the label names the target mode, not the current one.
                VpnModeButtonText(vpnMode)
            }
        }
        Spacer(Modifier.height(10.dp))

        // The fixed 92 dp height keeps the chart area the same size however many samples
        // trafficHistory holds.
        HyperTrafficSparkline(
            data = trafficHistory.value,
            modifier = Modifier.fillMaxWidth().height(92.dp),
        )

        Spacer(Modifier.height(10.dp))
        // Packet counts show as raw Long digits via toString, while byte totals go through
        // formatBytes; SpaceBetween spreads the four metrics across the full width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            MetricMini("Gói kiểm tra", totalPackets.value.toString(), HyperColors.HyperBlue)
            MetricMini("Đã chặn", blockedPackets.value.toString(), HyperColors.HyperCrimson)
            MetricMini("Đẩy ra (OUT)", formatBytes(bytesOut.value), HyperColors.HyperIndigo)
            MetricMini("Nhận về (IN)", formatBytes(bytesIn.value), HyperColors.HyperEmerald)
        }
    }
}

/** Label of the mode switch: the mode a tap switches to. */
@Composable
private fun RowScope.VpnModeButtonText(vpnMode: State<VpnInspectionMode>) {
    Text(
        if (vpnMode.value == VpnInspectionMode.FULL_DPI) "Chuyển ${VpnInspectionMode.DNS_GUARD.labelVi}"
        else "Chuyển ${VpnInspectionMode.FULL_DPI.labelVi}",
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
