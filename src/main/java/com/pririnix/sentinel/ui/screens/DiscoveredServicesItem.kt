/*
 * Renders, as one item of a lazy list, a card with a fixed heading followed by a monospace bullet
 * line for each entry in the device's discoveredServices.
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
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.DiscoveredServicesItem(palette: HyperPalette, device: NetworkDevice) {
    HyperCard(padding = 14.dp) {
        Text("Dịch vụ phát hiện (SSDP / ONVIF / NetBIOS)", color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Lines appear in the collection's iteration order, with no filtering or de-duplication;
        // an empty collection leaves only the heading and spacer.
        device.discoveredServices.forEach {
            Text("• $it", color = palette.textSecondary, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
