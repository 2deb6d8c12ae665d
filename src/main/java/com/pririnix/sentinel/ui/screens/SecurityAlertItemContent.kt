/*
 * Renders one SecurityAlert as a card: a header row with a severity dot and two badges on the left
 * and the formatted timestamp on the right, then the title, detail and an optional
 * source/destination line.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.SecurityAlert
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.formatTimestamp
import com.pririnix.sentinel.ui.components.severityColor
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/** Single alert row: severity + category badges, title, detail, timestamp, and the src/dst line. */
@Composable
internal fun SecurityAlertItem(alert: SecurityAlert, palette: HyperPalette) {
    // Computed once so the dot and the severity badge use the same color.
    val sev = severityColor(alert.severity)
    HyperCard(cornerRadius = 18.dp, padding = 13.dp) {
        // SpaceBetween pushes the badge group to the left edge and the timestamp to the right
        // edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clip comes before background so the fill is drawn as an 8dp circle, not a
                // square.
                Box(Modifier.size(8.dp).clip(CircleShape).background(sev))
                HyperBadge(alert.severity.labelVi, sev)
                // The category badge is always indigo, whatever the severity.
                HyperBadge(alert.category.labelVi, HyperColors.HyperIndigo)
            }
            Text(formatTimestamp(alert.timestampMs), color = palette.textMuted, fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.height(6.dp))
        Text(alert.title, color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        Text(alert.detail, color = palette.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        if (alert.sourceIp.isNotBlank() || alert.targetIp.isNotBlank()) {
            val src = alert.sourceIp.ifBlank { "—" }; val dst = alert.targetIp.ifBlank { "—" }
            Text("Src: $src  •  Dst: $dst", color = palette.textMuted, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
