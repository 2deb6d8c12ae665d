/*
 * A two-state label for the RouterOS REST fetch button. Unlike the connector label, its text does
 * not depend on any profile.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.MtRestButtonLabel(busy: State<Boolean>) {
    // Reading busy.value during composition makes the label recompose whenever the flag changes.
    Text(
        if (busy.value) "Đang đọc REST..." else "Đọc RouterOS + Gộp MAC",
        fontSize = 12.sp,
    )
}
