/*
 * Renders the dashboard card that offers an online update. The card shows a badge with the version
 * and the release notes, or a fallback line when the notes are blank. Its button asks the view
 * model to download and install the update, passing the caller's APK installer callback through.
 * The shared busy and progress states drive the button label, whether the button is enabled, and a
 * progress bar under the row, so all three change together.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.OtaUpdateInfo
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette
import java.io.File

@Composable
internal fun LazyItemScope.DashboardOtaItem(
    p: HyperPalette,
    vm: MainViewModel,
    upd: OtaUpdateInfo,
    otaBusy: State<Boolean>,
    otaProgress: State<Float>,
    onInstallApk: (File) -> Unit,
) {
    HyperCard(padding = 14.dp) {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            // The weight(1f) gives this column only the width the button leaves, so long release
            // notes wrap instead of pushing the button off the card.
            Column(Modifier.weight(1f)) {
                HyperBadge("Cập nhật Online v${upd.versionName}", color = HyperColors.HyperBlue)
                Spacer(Modifier.height(4.dp))
                Text(
                    upd.releaseNotes.ifBlank { "Có phiên bản mới từ updates.example" },
                    color = p.textSecondary,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = remember(vm, onInstallApk) { { vm.downloadAndInstallOta(onInstallApk) } },
                enabled = !otaBusy.value,
                shape = RoundedCornerShape(14.dp),
            ) {
                // The label gets plain values, not State, so it re-renders whenever this item
                // recomposes on a busy or progress change.
                OtaButtonLabel(otaBusy.value, otaProgress.value)
            }
        }
        // The bar exists only while busy. When idle, the card holds just the row.
        if (otaBusy.value) {
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = remember<() -> Float>(otaProgress) { { otaProgress.value } },
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(50)),
            )
        }
    }
}
