/*
 * Renders the raw socket output string in small, padded monospace text. Because output.value is
 * read here and not in the card, a new output value recomposes this text and not its surrounding
 * surface.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RawSocketOutputText(output: State<String>) {
    Text(
        text = output.value,
        color = Color(0xFF93C5FD),
        fontFamily = FontFamily.Monospace,
        fontSize = 11.sp,
        modifier = Modifier.padding(14.dp)
    )
}
