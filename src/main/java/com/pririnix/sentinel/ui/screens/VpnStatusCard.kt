/*
 * Lays out a centered, full-width column with a shield icon, a bold title, a smaller explanatory
 * line and one button. All colors come from the given palette except the fixed blue icon. The card
 * holds no state, so pressing the button only invokes onToggleVpnRequest and leaves the rest to
 * the caller.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

// Shown while packet inspection is off; the button asks to turn the VPN-based inspector on.
@Composable
internal fun VpnStatusCard(
    palette: HyperPalette,
    onToggleVpnRequest: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null contentDescription, screen readers skip the icon and rely on the text below
        // it.
        Icon(Icons.Rounded.VerifiedUser, contentDescription = null, modifier = Modifier.size(36.dp), tint = HyperColors.HyperBlue)
        Text("DPI Packet Inspector đang tắt", color = palette.textPrimary, fontWeight = FontWeight.Bold)
        // The Vietnamese body text names both ways to get traffic: the per-packet shield, or a
        // Syslog/NetFlow collector fed by a router.
        Text("Bật DPI Firewall Shield để kiểm tra từng gói tin TCP/UDP/DNS/TLS SNI/HTTP theo thời gian thực hoặc bật Syslog/NetFlow Collector để nhận toàn bộ lưu lượng từ Router công ty.", color = palette.textSecondary, fontSize = 12.sp)
        Button(onClick = onToggleVpnRequest, shape = RoundedCornerShape(16.dp)) {
            Text("Bật DPI Firewall Shield")
        }
    }
}
