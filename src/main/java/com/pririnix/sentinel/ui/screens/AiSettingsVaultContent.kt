/*
 * Two composables draw card bodies inside a caller's Column. The first edits an AI provider's base
 * URL, API key and model ID; the second shows vault status, two security switches and a wipe
 * button. Text fields write straight into MutableState objects owned by the caller, while flags
 * such as bioLock, aiBusy and flagSecure arrive read-only as State. Every action (scan, save,
 * test, toggle, wipe) is handed to MainViewModel or its repo, so nothing is stored from this file
 * itself. Biometric checks go through onRequestBiometricGate, which takes a prompt text and a
 * callback to run on success.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/** AI settings vault: endpoint, masked API key, biometric reveal, model selector, save/test/scan actions. */
@Composable
internal fun ColumnScope.AiSettingsCardContent(
    palette: HyperPalette,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    revealKey: MutableState<Boolean>,
    bioLock: State<Boolean>,
    onRequestBiometricGate: (purpose: String, onSuccess: () -> Unit) -> Unit,
    selectedModel: MutableState<String>,
    vm: MainViewModel,
    aiBusy: State<Boolean>,
    aiConfig: State<com.pririnix.sentinel.model.AiProviderConfig>,
    statusNote: State<String>,
) {
    Text("Cấu hình API AI (OpenAI-Compatible HTTPS)", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Text(
        "URL điền sẵn https://ai-gateway.example/v1 — hỗ trợ quét danh sách model trực tiếp từ /models. " +
            "Key mã hóa cục bộ AES-256-GCM, không nhúng trong APK, không ghi log.",
        modifier = Modifier.padding(top = 3.dp),
        color = palette.textSecondary,
        fontSize = 11.5.sp,
    )
    Spacer(Modifier.height(10.dp))
    // Each keystroke overwrites baseUrl.value with the raw text, untrimmed and unvalidated; scan,
    // save and test all read this same value at click time.
    OutlinedTextField(
        value = baseUrl.value,
        onValueChange = { baseUrl.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("API Base URL") },
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(fontSize = 12.5.sp, fontFamily = FontFamily.Monospace),
        shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(8.dp))
    // The value is read during composition, so any write to revealKey recomposes this field and
    // swaps the masking. Because AiRevealKeyButton is handed revealKey and the gate, what that
    // button writes decides whether the key shows in clear.
    val showKey = revealKey.value
    OutlinedTextField(
        value = apiKey.value,
        onValueChange = { apiKey.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("API Key (local AES-256-GCM)") },
        placeholder = { Text("nhập key cục bộ") },
        singleLine = true,
        visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
        shape = RoundedCornerShape(14.dp),
        trailingIcon = {
            AiRevealKeyButton(
                bioLock = bioLock,
                onRequestBiometricGate = onRequestBiometricGate,
                revealKey = revealKey,
            )
        },
    )
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the model field all the row width left after the scan button takes its
        // natural size.
        OutlinedTextField(
            value = selectedModel.value,
            onValueChange = { selectedModel.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("Model ID") },
            placeholder = { Text("gpt-4o-mini / deepseek-chat") },
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(fontSize = 12.sp, fontFamily = FontFamily.Monospace),
            shape = RoundedCornerShape(14.dp),
        )
        // The scan uses the typed URL and key, not a saved config, so models can be listed before
        // saving. Like save and test, the button is disabled while aiBusy is true.
        FilledTonalButton(
            onClick = { vm.scanAiModelsFromApi(baseUrl.value, apiKey.value) },
            enabled = !aiBusy.value,
            shape = RoundedCornerShape(14.dp),
        ) { Text("Quét") }
    }
    // The chip strip and its heading appear only when availableModels is non-empty. The heading
    // shows the list size, so three scanned models read as "(3)".
    if (aiConfig.value.availableModels.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("Danh sách Model quét từ API (${aiConfig.value.availableModels.size}):", color = palette.textSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // The row scrolls horizontally instead of wrapping. Each chip label is held between 50 and
        // 200 dp and ends in an ellipsis when it is too long.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip counts as selected only on an exact string match with selectedModel, so a
            // hand-typed ID that matches no entry leaves every chip unselected. Tapping a chip
            // saves at once with the current URL and key, whereas typing in the Model ID field
            // changes only local state until Save is pressed.
            aiConfig.value.availableModels.forEach { model ->
                FilterChip(
                    selected = selectedModel.value == model,
                    onClick = {
                        selectedModel.value = model
                        vm.saveAiProviderSettings(baseUrl.value, apiKey.value, model)
                    },
                    label = { Text(model, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.sizeIn(minWidth = 50.dp, maxWidth = 200.dp)) },
                )
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Save sends the three current field values. Neither this button nor Test returns anything
        // to this composable, so any outcome is visible here only through aiConfig and statusNote.
        Button(
            onClick = { vm.saveAiProviderSettings(baseUrl.value, apiKey.value, selectedModel.value) },
            modifier = Modifier.weight(1f),
            enabled = !aiBusy.value,
            shape = RoundedCornerShape(14.dp),
        ) { Text("Lưu cấu hình") }
        FilledTonalButton(
            onClick = { vm.testAiProvider(baseUrl.value, apiKey.value, selectedModel.value) },
            modifier = Modifier.weight(1f),
            enabled = !aiBusy.value,
            shape = RoundedCornerShape(14.dp),
        ) {
            // The description is null because the "Test API" text beside the icon already labels
            // the button.
            Icon(Icons.Filled.Send, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Test API")
        }
    }
    Spacer(Modifier.height(6.dp))
    // This line is always shown, even when lastTestStatus is empty, while the note below is
    // dropped when it is blank or only whitespace.
    Text("Trạng thái test gần nhất: ${aiConfig.value.lastTestStatus}", color = HyperColors.HyperBlue, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
    if (statusNote.value.isNotBlank()) {
        Text(statusNote.value, modifier = Modifier.padding(top = 3.dp), color = palette.textSecondary, fontSize = 11.5.sp)
    }
}

/**
 * Vault and app-security card body. Extension on ColumnScope so the caller can place these rows
 * directly inside its own Column, stacked under whatever it already shows.
 */
@Composable
internal fun ColumnScope.VaultCardContent(
    palette: HyperPalette,
    vm: MainViewModel,
    apiKey: MutableState<String>,
    selectedModel: MutableState<String>,
    bioLock: State<Boolean>,
    onRequestBiometricGate: (subtitle: String, onSuccess: () -> Unit) -> Unit,
    flagSecure: State<Boolean>,
) {
        Text(
            "Kho Mã hóa & Bảo mật Ứng dụng",
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // The summary comes from a plain call rather than a State parameter. Unless that call
        // reads snapshot state itself, the text refreshes only when this composable recomposes for
        // another reason, such as a change to flagSecure or bioLock.
        val vaultSummary = vm.repo.vault.vaultStatusSummary()
        Text(
            vaultSummary,
            color = HyperColors.HyperEmerald,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
            // onCheckedChange only forwards to the repo and sets no local state. The switch
            // therefore moves only once the new value comes back through the flagSecure State the
            // caller passes in.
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
            // As with FLAG_SECURE, the switch shows bioLock as supplied by the caller. Toggling it
            // calls setBiometricLock, and the thumb follows only when that State changes.
            Switch(
                checked = bioLock.value,
                onCheckedChange = { vm.repo.setBiometricLock(it) },
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = {
                val doWipe = {
                    vm.wipeAllEncryptedCredentials()
                    apiKey.value = ""
                    selectedModel.value = ""
                }
                // With the biometric lock on, wiping is gated behind authentication
                if (bioLock.value) {
                    // In this branch doWipe runs only if the gate invokes the callback it was
                    // given. If the gate never calls it, neither the view model nor the local
                    // fields are touched.
                    onRequestBiometricGate("Xác thực để xóa toàn bộ Credential mã hóa", doWipe)
                } else {
                    // Without the lock, the wipe happens at once on the tap, with no confirmation
                    // step in this composable.
                    doWipe()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = HyperColors.HyperCrimson),
        ) {
            Text("Xóa toàn bộ Credential mã hóa trên máy")
        }
}
