/*
 * A button label for the connector fetch that changes its text while busy reads true.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.RouterProfile

@Composable
internal fun RowScope.ConnectorButtonLabel(rtr: RouterProfile, busy: State<Boolean>) {
    // The idle text keeps only the first word of the connector label, using substringBefore(" ").
    // If the label has no space, the whole label is kept.
    Text(
        if (busy.value) "Đang kết nối..." else "Đọc ${rtr.connectorType.labelVi.substringBefore(" ")} + Gộp MAC",
        fontSize = 12.sp,
    )
}
