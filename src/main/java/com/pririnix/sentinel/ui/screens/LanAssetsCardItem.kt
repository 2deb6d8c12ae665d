/*
 * Draws the empty-state card for a lazy list when no device matches the current filter. A centered
 * column, spaced 8dp apart, stacks a muted icon, a bold message, a smaller hint and a scan button.
 * The hint names LAN scanning (ARP, TCP, NetBIOS, SSDP, ONVIF camera) and the '+' option for
 * adding WAN or VLAN IPs. The palette supplies every color. The view model is used only by the
 * button's click.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DevicesOther
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class LanAssetsCardItem(
    private val palette: HyperPalette,
    private val model: MainViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        HyperCard(padding = 24.dp) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The null content description marks the icon as decorative, so accessibility
                // services skip it and only the texts describe the empty state.
                Icon(Icons.Rounded.DevicesOther, null, modifier = Modifier.size(38.dp), tint = palette.textMuted)
                Text("Chưa có thiết bị nào khớp bộ lọc", color = palette.textPrimary, fontWeight = FontWeight.SemiBold)
                // This hint uses the secondary color at 12sp, so it reads as less important than
                // the message above it.
                Text(
                    "Bấm nút Radar để quét toàn bộ thiết bị LAN (ARP, TCP, NetBIOS, SSDP, ONVIF Camera) hoặc bấm '+' để thêm IP WAN/VLAN.",
                    color = palette.textSecondary, fontSize = 12.sp
                )
                // Each click calls startLanDiscovery on the model. The button's label comes from
                // scanButtonLabel().
                Button(onClick = { model.startLanDiscovery() }, shape = RoundedCornerShape(16.dp)) {
                    scanButtonLabel()
                }
            }
        }
    }
}
