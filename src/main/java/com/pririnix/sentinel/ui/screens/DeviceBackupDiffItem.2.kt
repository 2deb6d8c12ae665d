package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reads diffText.value here, so the item recomposes whenever the State changes.
 */
@Composable
fun LazyItemScope.DeviceBackupDiffItem(diffText: State<String>) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), Color(0xFF0C111B)) {
        // Only the first 6000 characters are drawn, which keeps layout cost bounded for long
        // diffs; shorter text shows whole.
        Text(
            diffText.value.take(6000),
            Modifier.padding(14.dp),
            Color(0xFF93C5FD),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
