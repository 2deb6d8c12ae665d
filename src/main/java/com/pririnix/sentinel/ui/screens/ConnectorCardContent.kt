/*
 * Renders one enterprise connector snapshot as text lines in a column. It shows a bold header with
 * the vendor label and host, then either the error message in crimson or the success content: the
 * summary, up to 20 device or client entries and a truncated raw output block. Error and success
 * content never appear together, so a snapshot with a non-null error shows none of its summary,
 * devices or raw output.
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

import com.pririnix.sentinel.model.EnterpriseConnectorSnapshot
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun ColumnScope.ConnectorCardContent(
    snap: EnterpriseConnectorSnapshot,
    palette: HyperPalette
) {
    Text(
        text = "${snap.vendorLabel} Connector (${snap.host})",
        color = palette.textPrimary,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(modifier = Modifier.height(6.dp))
    // Any non-null error takes this branch, whatever the other fields hold.
    if (snap.error != null) {
        Text(text = "Lỗi: ${snap.error}", color = HyperColors.HyperCrimson, fontSize = 12.sp)
    } else {
        Text(
            text = snap.summary,
            color = HyperColors.HyperBlue,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Caps the list at 20 lines, so with 35 entries, entries 21 to 35 are dropped and nothing
        // marks that more exist.
        snap.devicesOrClients.take(20).forEach { device ->
            Text(
                text = "• $device",
                color = palette.textSecondary,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        // Blank or whitespace-only output skips both the spacer and the text, so no empty gap is
        // left. Otherwise only the first 1500 characters are shown.
        if (snap.rawOutput.isNotBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = snap.rawOutput.take(1500),
                color = palette.textMuted,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
