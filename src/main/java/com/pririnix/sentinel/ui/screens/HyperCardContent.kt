/*
 * Lays out the body of one alert card. A header row holds a dot and a category badge on the left,
 * both in the caller's `color`, and the formatted timestamp on the right. A small gap, the title
 * and a shortened detail line follow. The palette supplies every text color. The function emits
 * several children with no container of its own, so the caller's layout decides how they stack.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.SecurityAlert
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.formatTimestamp
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
private fun HyperCardContent(
    alert: SecurityAlert,
    palette: HyperPalette,
    color: Color,
) {
    // SpaceBetween pushes the dot-and-badge group to the start and the timestamp to the end,
    // whatever the card width.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background, so the 8dp square is painted only inside the circle.
            Box(Modifier.size(8.dp).clip(CircleShape).background(color))
            HyperBadge(alert.category.labelVi, color)
        }
        Text(formatTimestamp(alert.timestampMs), color = palette.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
    Spacer(Modifier.height(6.dp))
    Text(alert.title, color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    // Two lines at most, so a long detail ends in an ellipsis instead of making the card taller.
    Text(
        alert.detail,
        color = palette.textSecondary,
        fontSize = 12.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
