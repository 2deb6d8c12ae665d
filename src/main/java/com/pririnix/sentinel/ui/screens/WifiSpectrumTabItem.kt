/*
 * Renders one lazy-list card for Wi-Fi spectrum analysis: the current connection summary, a button
 * that asks the view model for a spectrum scan, the scan's status note, and recommended 2.4G and
 * 5G channel badges. All values come from State objects read in the body, so the card redraws when
 * the view model updates them.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.WifiScanSnapshot
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Lazy list item. The states are read inside the body, so the card recomposes when they change.
 */
@Composable
internal fun LazyItemScope.WifiSpectrumTabItem(
    vm: MainViewModel, palette: HyperPalette,
    localNet: State<LocalNetworkSnapshot>, scanning: State<Boolean>,
    scan: State<WifiScanSnapshot>,
) {
        HyperCard {
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the text column take the width left over, so the button keeps
                // its own size at the row's end.
                Column(Modifier.weight(1f)) {
                    Text("Phân tích Phổ Wi-Fi & Chồng kênh RF", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // A blank SSID shows a fallback line instead; otherwise SSID "Home", rssi -60
                    // and speed 144 give "Đang kết nối: Home • -60dBm • 144Mbps".
                    Text(
                        if (localNet.value.wifiSsid.isNotBlank()) "Đang kết nối: ${localNet.value.wifiSsid} • ${localNet.value.rssiDbm}dBm • ${localNet.value.linkSpeedMbps}Mbps" else "Chưa đọc được SSID hiện tại",
                        color = palette.textSecondary, fontSize = 11.5.sp,
                    )
                }
                // The button is disabled while scanning is true, so it cannot start a second scan
                // mid-scan; results reach the card only through the scan and scanning states.
                FilledTonalButton(
                    onClick = { vm.scanWifiSpectrum() }, enabled = !scanning.value,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The label comes from WifiScanButtonLabel, built from the scanning state and
                    // invoked in its own scope.
                    with(WifiScanButtonLabel(scanning)) { invoke() }
                }
            }
            Spacer(Modifier.height(6.dp))
            // The note is emerald only when permission is granted and the warning is not stale;
            // any other case shows amber.
            Text(scan.value.statusNote,
                color = if (scan.value.permissionGranted && !scan.value.isStaleWarning)
                    HyperColors.HyperEmerald else HyperColors.HyperAmber,
                fontSize = 11.5.sp)
            // The channel badges appear only once the scan has found at least one access point.
            if (scan.value.accessPoints.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    HyperBadge("Khuyên dùng 2.4G: Kênh ${scan.value.recommended24Channel}", HyperColors.HyperEmerald)
                    HyperBadge("Khuyên dùng 5G: Kênh ${scan.value.recommended5Channel}", HyperColors.HyperBlue)
                }
            }
        }
}
