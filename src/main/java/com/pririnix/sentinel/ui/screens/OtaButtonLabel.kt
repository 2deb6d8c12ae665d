/*
 * Labels the update button with the fixed text when idle, or the progress as a whole percent while
 * busy.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.OtaButtonLabel(otaBusy: Boolean, otaProgress: Float) {
    // The percent is truncated, not rounded: 0.456 gives "45%".
    Text(
        text = if (otaBusy) "${(otaProgress * 100).toInt()}%" else "Cập nhật",
        fontSize = 12.sp,
    )
}
