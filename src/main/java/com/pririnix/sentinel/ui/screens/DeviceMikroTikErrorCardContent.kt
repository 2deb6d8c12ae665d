/*
 * Renders the body of an error card for a MikroTik API failure: a fixed crimson heading above the
 * error text from the resource info, shown in the palette's secondary colour.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.MikroTikResourceInfo
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/** Nội dung card lỗi API MikroTik. */
@Composable
internal fun ColumnScope.DeviceMikroTikErrorCardContent(info: MikroTikResourceInfo, palette: HyperPalette) {
    Text("Lỗi MikroTik API", color = HyperColors.HyperCrimson, fontWeight = FontWeight.Bold)
    // A null error becomes an empty string, so the heading still shows with an empty line beneath
    // it.
    Text(info.error.orEmpty(), color = palette.textSecondary, fontSize = 12.sp)
}
