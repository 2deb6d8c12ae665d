/*
 * Supplies the body shown inside the SSH output surface: the current output string in small green
 * monospace type with 14 dp padding.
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
internal fun sshTabOutputText(outputState: State<String>): @Composable () -> Unit {
    return@sshTabOutputText {
        // Reading outputState.value inside the lambda makes this Text recompose whenever the
        // output changes; an empty string still leaves the padded area.
        Text(
            text = outputState.value,
            modifier = Modifier.padding(14.dp),
            color = Color(0xFF6EE7B7),
            fontFamily = FontFamily.Monospace,
            fontSize = 11.5.sp,
            lineHeight = 16.sp,
        )
    }
}
