package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

private class AiSettingsVaultContent(
    private val palette: HyperPalette,
    private val vm: MainViewModel,
    private val apiKey: MutableState<String>,
    private val selectedModel: MutableState<String>,
    private val bioLock: State<Boolean>,
    private val onRequestBiometricGate: (subtitle: String, onSuccess: () -> Unit) -> Unit,
    private val flagSecure: State<Boolean>,
) {
    /**
     * Extension on ColumnScope so the caller can place these rows directly inside its own Column,
     * stacked under whatever it already shows.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            "Kho Mã hóa & Bảo mật Ứng dụng",
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // This is a plain call, not a State read, so the summary updates only when something else
        // recomposes this block, unless the call reads snapshot state itself.
        val vaultSummary = vm.repo.vault.vaultStatusSummary()
        Text(
            vaultSummary,
            color = HyperColors.hyperEmerald,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text whatever width the Switch leaves, so long labels wrap
            // instead of pushing the Switch off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "FLAG_SECURE (Chặn chụp / quay màn hình)",
                    color = palette.textPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Chống lộ sơ đồ mạng, mật khẩu Router & API key qua ảnh chụp màn hình.",
                    color = palette.textSecondary,
                    fontSize = 11.5.sp,
                )
            }
            // The Switch only mirrors flagSecure; the toggle goes to the repo, and the Switch
            // moves only when the passed-in State changes.
            Switch(
                checked = flagSecure.value,
                onCheckedChange = { vm.repo.setFlagSecure(it) },
            )
        }
        HorizontalDivider(
            Modifier.padding(vertical = 10.dp),
            color = palette.border,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Khóa Vân tay / PIN khi mở Credential",
                    color = palette.textPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Yêu cầu BiometricPrompt hoặc mã PIN máy trước khi hiện/xóa API Key & mật khẩu Router.",
                    color = palette.textSecondary,
                    fontSize = 11.5.sp,
                )
            }
            // Same pattern: the checked value comes from bioLock, never from local state.
            Switch(
                checked = bioLock.value,
                onCheckedChange = { vm.repo.setBiometricLock(it) },
            )
        }
        Spacer(Modifier.height(12.dp))
        // doWipe is built once, so the same steps run either now or later as the gate's success
        // callback. The stored credentials are wiped first, then the on-screen key and model are
        // blanked so no stale values remain.
        OutlinedButton(
            onClick = {
                val doWipe = {
                    vm.wipeAllEncryptedCredentials()
                    apiKey.value = ""
                    selectedModel.value = ""
                }
                // With the biometric lock on, wiping is gated behind authentication
                if (bioLock.value) {
                    // The wipe runs only if the gate calls onSuccess.
                    onRequestBiometricGate("Xác thực để xóa toàn bộ Credential mã hóa", doWipe)
                } else {
                    doWipe()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = HyperColors.hyperCrimson),
        ) {
            Text("Xóa toàn bộ Credential mã hóa trên máy")
        }
    }
}
