/*
 * Wraps the VPN-off status card in a HyperCard with 20 dp corners, passing the palette and toggle
 * callback straight through.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun VpnStatusItem(
    palette: HyperPalette,
    onToggleVpnRequest: () -> Unit,
) {
    HyperCard(
        cornerRadius = 20.dp,
    ) {
        VpnStatusCard(palette, onToggleVpnRequest)
    }
}
