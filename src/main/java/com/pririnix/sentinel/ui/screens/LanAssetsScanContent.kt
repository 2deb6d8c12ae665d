/*
 * Draws the scan status text above a thin, rounded progress bar inside a caller's column. Both
 * values come from State objects given at construction, so reading them here recomposes this
 * content whenever the scan updates them. LanAssetsScanItem creates it inside a HyperCard and
 * invokes it with the card's column scope.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/** HyperCard content column: status text + progress bar. */
internal class LanAssetsScanContent(
    private val palette: HyperPalette,
    private val scanProgress: State<Float>,
    private val scanStatus: State<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        scope.apply {
            Text(
                text = scanStatus.value,
                color = palette.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
            // Progress is clamped to 0..1, so a value of 1.2 draws a full bar and -0.1 an empty
            // one; passing a lambda means the state is read by the indicator itself.
            LinearProgressIndicator(
                progress   = { scanProgress.value.coerceIn(0f, 1f) },
                modifier   = Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(50)),
                color      = HyperColors.HyperBlue,
                trackColor = palette.surfaceSubtle,
            )
        }
    }
}
