/*
 * Renders two settings sections inside the caller's column: a VPS sync form and an online-update
 * row. The caller owns the editable fields as MutableState holders, and the text fields write into
 * them directly. Busy flags, notes, status and progress arrive as plain values, so this code only
 * reflects the view model's state and never changes it. Each button forwards the current field
 * values to a MainViewModel action. The push and pull actions first call saveVpsSettings and run
 * only if it returns true. The OTA row shows either a check button or a download-and-install
 * button, depending on whether otaUpdate is null.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.model.OtaUpdateInfo
import com.pririnix.sentinel.model.VpsSyncConfig
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette
import java.io.File
import kotlin.math.roundToInt

/** Card content for the VPS sync settings and the OTA update controls. */
@Composable
internal fun ColumnScope.AiSettingsAndVaultTab(
    palette: HyperPalette,
    vpsUrl: MutableState<String>,
    vpsToken: MutableState<String>,
    vpsAgent: MutableState<String>,
    vpsAutoSync: MutableState<Boolean>,
    vpsBusy: Boolean,
    vpsNote: String,
    vpsConfig: VpsSyncConfig,
    vm: MainViewModel,
    otaStatus: String,
    otaBusy: Boolean,
    otaProgress: Float,
    otaUpdate: OtaUpdateInfo?,
    onInstallApk: (File) -> Unit,
) {
    Text(
        text = "Đồng bộ VPS Trung tâm (soc.example)",
        color = palette.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        text = "Đẩy snapshot đã ẩn mật khẩu lên VPS của anh để lưu lịch sử đa chi nhánh & kéo danh sách chặn (Policy) về máy. Token mã hóa AES-256-GCM trong vps-sync.enc.",
        color = palette.textSecondary,
        fontSize = 11.5.sp,
        modifier = Modifier.padding(top = 3.dp),
    )
    Spacer(Modifier.height(8.dp))
    // Each keystroke only updates vpsUrl. Nothing is persisted until the switch is toggled or the
    // push or pull button calls saveVpsSettings.
    OutlinedTextField(
        value = vpsUrl.value,
        onValueChange = { vpsUrl.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("VPS Base URL") },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
    )
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) gives the token field whatever width is left after the fixed 126dp agent
        // field. PasswordVisualTransformation masks only what is drawn, so vpsToken.value still
        // holds the typed text.
        OutlinedTextField(
            value = vpsToken.value,
            onValueChange = { vpsToken.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Bearer Ingest Token (đã mã hóa)") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            value = vpsAgent.value,
            onValueChange = { vpsAgent.value = it },
            modifier = Modifier.width(126.dp),
            label = { Text("Agent Prefix") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("Tự đồng bộ định kỳ khi bật Watchdog", color = palette.textSecondary, fontSize = 12.sp)
        // Toggling saves immediately and passes the new checked value `it` together with all three
        // text fields. Any unsaved URL, token or agent edits are therefore persisted too. The
        // Boolean result of the save is not checked here.
        Switch(
            checked = vpsAutoSync.value,
            onCheckedChange = {
                vpsAutoSync.value = it
                vm.saveVpsSettings(vpsUrl.value, vpsToken.value, vpsAgent.value, it)
            },
        )
    }
    Spacer(Modifier.height(8.dp))
    // All three buttons share the same enabled = !vpsBusy condition, so none can start while any
    // VPS operation is in progress.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The health test receives the current field values directly and does not save them first.
        FilledTonalButton(
            onClick = { vm.testVpsHealth(vpsUrl.value, vpsToken.value, vpsAgent.value, vpsAutoSync.value) },
            enabled = !vpsBusy,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Test /health") }
        // syncTelemetryToVpsNow takes no arguments. It runs only when saveVpsSettings accepts the
        // current fields and returns true. If the save returns false, the push is skipped.
        Button(
            onClick = {
                if (vm.saveVpsSettings(vpsUrl.value, vpsToken.value, vpsAgent.value, vpsAutoSync.value)) {
                    vm.syncTelemetryToVpsNow()
                }
            },
            enabled = !vpsBusy,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Đẩy lịch sử") }
        // Uses the same save-then-act gate as the push button, but calls pullFirewallPolicyFromVps
        // on success.
        FilledTonalButton(
            onClick = {
                if (vm.saveVpsSettings(vpsUrl.value, vpsToken.value, vpsAgent.value, vpsAutoSync.value)) {
                    vm.pullFirewallPolicyFromVps()
                }
            },
            enabled = !vpsBusy,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Kéo Policy") }
    }
    // The transient vpsNote takes priority over the stored lastSyncStatus. If the note is blank
    // and the status is "OK", the status is shown. If both are blank, the spacer and text are
    // skipped entirely.
    if (vpsNote.isNotBlank() || vpsConfig.lastSyncStatus.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = vpsNote.ifBlank { vpsConfig.lastSyncStatus },
            color = HyperColors.HyperCyan,
            fontSize = 11.5.sp,
        )
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = palette.border)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) lets a long status text wrap while the action button stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Cập nhật Online (OTA • v1.4.0-hyper4-soc)",
                color = palette.textPrimary,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = otaStatus,
                color = palette.textSecondary,
                fontSize = 11.5.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // A non-null otaUpdate swaps the check button for download-and-install. Its versionName
        // labels the button until a download starts.
        if (otaUpdate != null) {
            Button(
                onClick = { vm.downloadAndInstallOta(onInstallApk) },
                enabled = !otaBusy,
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Default.SystemUpdateAlt, contentDescription = null, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
                // While busy, progress is shown as a rounded percentage. For example, otaProgress
                // 0.437 gives 43.7, which rounds to "44%". A progress of 0 shows "..." instead.
                // When not busy, the label names the offered versionName.
                Text(if (otaBusy) "Đang tải ${if (otaProgress > 0f) "${(otaProgress * 100).roundToInt()}%" else "..."}" else "Tải & Cài (${otaUpdate.versionName})")
            }
        } else {
            // Shown only when no update is known. It calls checkOtaUpdate(false) and is disabled
            // during any OTA work.
            FilledTonalButton(
                onClick = { vm.checkOtaUpdate(false) },
                enabled = !otaBusy,
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Default.CloudDownload, contentDescription = null, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
                Text(if (otaBusy) "Đang xử lý..." else "Kiểm tra")
            }
        }
    }
    // The bar appears only once progress is above zero. Before that, a busy state is indicated
    // only by the button label. RoundedCornerShape(50) is a percentage, which gives the bar fully
    // rounded ends.
    if (otaBusy && otaProgress > 0f) {
        Spacer(Modifier.height(6.dp))
        LinearProgressIndicator(
            progress = { otaProgress },
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(50)),
        )
    }
}
