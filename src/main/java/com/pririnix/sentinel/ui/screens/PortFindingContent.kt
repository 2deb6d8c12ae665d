/*
 * Lays out the body of one port finding inside a column. A header row shows the port, the service
 * and a risk badge; banner and note lines follow only when their text is not blank. Each optional
 * line carries its own spacer, so a finding with neither renders as the header row alone.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.PortFinding
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.riskColor
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun ColumnScope.PortFindingContent(finding: PortFinding, palette: HyperPalette) {
    // SpaceBetween pins the port text to the left edge and the badge to the right, and
    // CenterVertically lines them up when their heights differ.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("TCP/${finding.port}  •  ${finding.service}", color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        HyperBadge(finding.risk.labelVi, finding.risk.riskColor())
    }
    // isNotBlank also skips whitespace-only text, so a banner of "  " shows nothing and adds no
    // spacer.
    if (finding.banner.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        Text("Banner: ${finding.banner}", color = HyperColors.HyperBlue, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
    if (finding.note.isNotBlank()) {
        Spacer(Modifier.height(3.dp))
        Text(finding.note, color = palette.textSecondary, fontSize = 11.5.sp)
    }
}
