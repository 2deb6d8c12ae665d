/*
 * Draws a bold heading and then one small monospace line per router DHCP lease, placed inside a
 * column the caller already owns, so it adds no card or column of its own.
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

import com.pririnix.sentinel.model.MikroTikResourceInfo
import com.pririnix.sentinel.ui.theme.HyperPalette

// DHCP leases bên trong card.
@Composable
internal fun ColumnScope.DeviceMikroTikDhcpCardContent(
    p: HyperPalette,
    info: MikroTikResourceInfo,
) {
        Text("DHCP Leases trên Router", color = p.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Only the first 25 leases are drawn. A missing address, MAC or host-name key becomes an
        // empty string, so each line keeps both bullet separators, and a lease without a host name
        // ends in a trailing "• ".
        info.dhcpLeases.take(25).forEach { lease ->
            Text(
                "${lease["address"].orEmpty()} • ${lease["mac-address"].orEmpty()} • ${lease["host-name"].orEmpty()}",
                color = p.textSecondary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
}
