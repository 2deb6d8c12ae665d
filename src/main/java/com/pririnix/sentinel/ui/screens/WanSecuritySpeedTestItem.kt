/*
 * Renders the WAN speed test card. The public item wraps the private body in HyperCard, and the
 * body reads two states the caller passes in. wan supplies the status line and the last download
 * and upload figures, while speedBusy disables the start button and is also handed to the button
 * label. A tap only calls vm.runSpeedTest; the card shows new results once the view model updates
 * those states.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette
import java.util.Locale

/**
 * Card wrapper only: every argument passes unchanged to WanSecuritySpeedTestContent, which
 * renders inside HyperCard.
 */
@Composable
internal fun WanSecuritySpeedTestItem(
    vm: MainViewModel,
    p: HyperPalette,
    wan: State<WanTelemetry>,
    speedBusy: State<Boolean>,
) {
    HyperCard {
                        WanSecuritySpeedTestContent(vm, p, wan, speedBusy)
                    }
}

/** Speed test card body: status of the last run, the start button, then the measured download and upload. */
@Composable
private fun ColumnScope.WanSecuritySpeedTestContent(
    vm: MainViewModel,
    p: HyperPalette,
    wan: State<WanTelemetry>,
    speedBusy: State<Boolean>,
) {
    // weight(1f) on the text column takes the leftover width, so the button stays at the right
    // edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Đo tốc độ WAN", color = p.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(wan.value.speedTestStatus, color = p.textSecondary, fontSize = 11.5.sp)
        }
        // The button is disabled while speedBusy is true, so it cannot start a second run until
        // the first clears the flag.
        Button(onClick = { vm.runSpeedTest() }, enabled = !speedBusy.value, shape = RoundedCornerShape(14.dp)) {
            SpeedTestButtonLabel(speedBusy)
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Locale.US keeps a dot as the decimal mark whatever the device locale; %.1f rounds to one
        // place, so 93.46 shows as "93.5 Mbps".
        MetricMini("Tải xuống", String.format(Locale.US, "%.1f Mbps", wan.value.downloadMbps), HyperColors.HyperEmerald)
        MetricMini("Tải lên", String.format(Locale.US, "%.1f Mbps", wan.value.uploadMbps), HyperColors.HyperBlue)
    }
}
