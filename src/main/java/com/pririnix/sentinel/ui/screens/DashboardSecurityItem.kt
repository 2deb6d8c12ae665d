/*
 * Builds the dashboard's security summary card. The entry point picks an accent colour from the
 * score and places a private content composable inside the card. The content shows the network the
 * score applies to, the matched site and the score itself in that accent. Under it is a row of
 * four counts: online devices, untrusted devices, high-risk devices and Wi-Fi access points. The
 * caller computes the first three counts, and only the access point count is taken here from the
 * scan snapshot.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.WifiScanSnapshot
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.DashboardSecurityItem(
    securityScore: Int,
    p: HyperPalette,
    localNet: State<LocalNetworkSnapshot>,
    onlineCount: Int,
    activeSite: CompanySiteProfile?,
    rogueCount: Int,
    riskyCount: Int,
    wifiScan: State<WifiScanSnapshot>,
) {
    // The score picks the colour: 85 and up gives emerald, 60 to 84 gives amber, and anything
    // lower, including negatives, gives crimson. For example, 72 is amber and 59 is crimson.
    val accent = when {
        securityScore >= 85 -> HyperColors.HyperEmerald
        securityScore >= 60 -> HyperColors.HyperAmber
        else -> HyperColors.HyperCrimson
    }
    HyperCard {
        DashboardSecurityCardContent(
            p = p,
            accent = accent,
            securityScore = securityScore,
            localNet = localNet,
            onlineCount = onlineCount,
            activeSite = activeSite,
            rogueCount = rogueCount,
            riskyCount = riskyCount,
            wifiScan = wifiScan,
        )
    }
}

/** The score in its accent beside the network and site it was measured on, then the device and AP counts. */
@Composable
private fun ColumnScope.DashboardSecurityCardContent(
    p: HyperPalette,
    accent: Color,
    securityScore: Int,
    localNet: State<LocalNetworkSnapshot>,
    onlineCount: Int,
    activeSite: CompanySiteProfile?,
    rogueCount: Int,
    riskyCount: Int,
    wifiScan: State<WifiScanSnapshot>,
) {
    // The snapshot is read once, so the SSID, subnet and connection lines all come from the same
    // value. Reading it during composition also recomposes this content when it changes.
    val net = localNet.value
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Điểm an ninh mạng", color = p.textSecondary, fontSize = 12.sp)
            // When connected, a blank SSID falls back to the transport type and a blank subnet
            // CIDR falls back to the local IP. So a blank SSID and blank subnet show "<transport>
            // • <localIp>". When not connected, the fields are ignored.
            Text(
                if (net.isConnected) "${net.wifiSsid.ifBlank { net.transportType }} • ${net.subnetCidr.ifBlank { net.localIp }}"
                else "Chưa kết nối mạng",
                color = p.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A null site shows the no-match line instead of a branch name.
            Text(activeSite?.let { "Chi nhánh: ${it.name}" } ?: "Chưa khớp chi nhánh nào", color = p.textMuted, fontSize = 11.sp)
        }
        // The score is printed as given, with no clamping.
        Text("$securityScore", color = accent, fontSize = 40.sp, fontWeight = FontWeight.Black)
    }
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        MetricMini("Đang online", "$onlineCount", HyperColors.HyperBlue)
        // Zero untrusted devices shows emerald, and any positive count shows amber.
        MetricMini("Chưa tin cậy", "$rogueCount", if (rogueCount > 0) HyperColors.HyperAmber else HyperColors.HyperEmerald)
        // Zero high-risk devices shows emerald, and any positive count shows crimson.
        MetricMini("Rủi ro cao", "$riskyCount", if (riskyCount > 0) HyperColors.HyperCrimson else HyperColors.HyperEmerald)
        // The access point count is read from the scan State here, so a new scan recomposes this
        // row.
        MetricMini("AP Wi-Fi", "${wifiScan.value.accessPoints.size}", HyperColors.HyperCyan)
    }
}
