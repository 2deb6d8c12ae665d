/*
 * Labels the speed-test button, and the label switches text while the busy flag is true.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SpeedTestButtonLabel(
    speedBusyState: State<Boolean>
) {
    // Reading speedBusyState.value here recomposes only this label when the flag flips.
    Text(
        text = if (speedBusyState.value) "Đang đo..." else "Đo tốc độ",
        fontSize = 12.sp
    )
}
