/*
 * Shows the ping log as one monospaced block with entries joined by newlines; when the list is
 * empty or holds only blank text, a prompt to enter an IP or domain appears instead.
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
fun PingToolLog(log: State<List<String>>) {
    Text(
        log.value.joinToString("\n").ifBlank { "Nhập IP hoặc tên miền rồi bấm Ping..." },
        modifier   = Modifier.padding(14.dp),
        color      = Color(0xFF6EE7B7),
        fontSize   = 11.5.sp,
        fontFamily = FontFamily.Monospace
    )
}
