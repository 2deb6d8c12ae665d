/*
 * Shows a WAN summary tile: a globe icon, a label, then the public IP in bold monospace with the
 * ISP name below it. Both values are read from wanState during composition, so a new WanTelemetry
 * value recomposes the tile. Each value is limited to a single line ending in an ellipsis, which
 * keeps the tile's height fixed whatever their length.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class WanSummaryContent(
    private val palette: HyperPalette,
    private val wanState: State<WanTelemetry>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Icon(
            imageVector = Icons.Rounded.Public,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = HyperColors.HyperCyan,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Đường truyền WAN",
            color = palette.textSecondary,
            fontSize = 11.5.sp,
        )
        // Monospace keeps each digit the same width. Together with maxLines 1 and ellipsis, a long
        // address is cut off at the tile edge instead of wrapping onto a second line.
        Text(
            text = wanState.value.publicIp,
            color = palette.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The ISP string is shown exactly as WanTelemetry holds it, with no fallback text here. It
        // is also cut to one line with an ellipsis.
        Text(
            text = wanState.value.isp,
            color = palette.textMuted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
