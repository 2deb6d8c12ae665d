/*
 * Shows a subnet parse failure as a small crimson line carrying the throwable's message. A null
 * message appears literally as "null" through the string template.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.theme.HyperColors

@Composable
internal fun ColumnScope.SubnetErrorContent(
    err: Throwable
) {
    Text("Định dạng không hợp lệ: ${err.message}", color = HyperColors.HyperCrimson, fontSize = 12.sp)
}
