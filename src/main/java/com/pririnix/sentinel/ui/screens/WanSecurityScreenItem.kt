/*
 * Builds one lazy-list card that shows WAN and local-network details along with a DNS integrity
 * status, and offers a refresh button and an export button. Values are read from the two State
 * holders while the card composes, so the card redraws whenever the view model publishes new
 * WanTelemetry or LocalNetworkSnapshot values. Refreshing and exporting are both handed to
 * MainViewModel, and the exported file path goes to the caller's onShareFile callback.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Each wanState.value and localNetState.value read below subscribes this composable to that State,
 * so passing State rather than plain values keeps updates scoped to this item.
 */
@Composable
internal fun LazyItemScope.WanSecurityCardItem(
    palette: HyperPalette,
    viewModel: MainViewModel,
    onShareFile: (String) -> Unit,
    wanState: State<WanTelemetry>,
    localNetState: State<LocalNetworkSnapshot>
) {
    HyperCard {
        // Header with a refresh action for network and WAN data
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Thông tin Đường truyền WAN & Biên mạng",
                color = palette.textPrimary,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Bold
            )
            // The click returns nothing here; new data shows up only when the view model updates
            // wanState or localNetState.
            IconButton(onClick = { viewModel.refreshNetworkAndWan() }) {
                Icon(Icons.Rounded.Refresh, contentDescription = null)
            }
        }
        InfoRow(
            "Public IPv4",
            wanState.value.publicIp,
            HyperColors.HyperBlue
        )
        InfoRow(
            "Nhà mạng (ISP)",
            wanState.value.isp,
            palette.textPrimary
        )
        // Fields are joined without checks, so empty parts still leave their separators, e.g.
        // empty city and country give "AS123 • , ".
        InfoRow(
            "ASN / Vị trí",
            wanState.value.asn + " • " + wanState.value.city + ", " + wanState.value.country,
            palette.textSecondary
        )
        val gatewayMac = localNetState.value.gatewayMac
        InfoRow(
            "Gateway LAN",
            localNetState.value.gatewayIp + " (" + (if (gatewayMac.isBlank()) "MAC N/A" else gatewayMac) + ")",
            palette.textSecondary
        )
        // An empty server list joins to "", which the blank check below turns into "—".
        val dnsStr = localNetState.value.dnsServers.joinToString(", ")
        InfoRow(
            "DNS Servers",
            if (dnsStr.isBlank()) "—" else dnsStr,
            palette.textSecondary
        )
        // With an SSID the row reads like "Home • -55dBm • 433Mbps (5180MHz)", and without one it
        // falls back to transportType.
        InfoRow(
            "Wi-Fi RF",
            if (localNetState.value.wifiSsid.isNotBlank()) (localNetState.value.wifiSsid + " • " +
                localNetState.value.rssiDbm + "dBm • " + localNetState.value.linkSpeedMbps + "Mbps (" +
                localNetState.value.frequencyMhz + "MHz)") else localNetState.value.transportType,
            palette.textSecondary
        )
        Spacer(Modifier.height(8.dp))
        // DNS integrity status
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The icon, its tint and the note colour all branch on the same dnsIntegrityOk flag,
            // so they always agree.
            Icon(
                imageVector = if (wanState.value.dnsIntegrityOk) Icons.Rounded.VerifiedUser else Icons.Rounded.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (wanState.value.dnsIntegrityOk) HyperColors.HyperEmerald else HyperColors.HyperCrimson
            )
            Text(
                text = wanState.value.dnsIntegrityNote,
                color = if (wanState.value.dnsIntegrityOk) HyperColors.HyperEmerald else HyperColors.HyperCrimson,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(Modifier.height(10.dp))
        // The export runs inside the click handler, and the absolute path of the returned file is
        // passed to onShareFile.
        Button(
            onClick = { onShareFile(viewModel.exportAuditReportFile().absolutePath) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("Export audit report")
        }
    }
}
