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
internal class AiSettingsVaultContent(
    private val palette: HyperPalette,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val revealKey: MutableState<Boolean>,
    private val bioLock: androidx.compose.runtime.State<Boolean>,
    private val onRequestBiometricGate: (purpose: String, onSuccess: () -> Unit) -> Unit,
    private val selectedModel: MutableState<String>,
    private val vm: MainViewModel,
    private val aiBusy: androidx.compose.runtime.State<Boolean>,
    private val aiConfig: androidx.compose.runtime.State<com.pririnix.sentinel.model.AiProviderConfig>,
    private val statusNote: androidx.compose.runtime.State<String>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // The class is a ColumnScope receiver function, so invoke gets the scope as a parameter;
        // apply makes it the receiver again so the body reads like an ordinary column lambda.
        scope.apply {
        Text("Cấu hình API AI (OpenAI-Compatible HTTPS)", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            "URL điền sẵn https://ai-gateway.example/v1 — hỗ trợ quét danh sách model trực tiếp từ /models. " +
                "Key mã hóa cục bộ AES-256-GCM, không nhúng trong APK, không ghi log.",
            modifier = Modifier.padding(top = 3.dp),
            color = palette.textSecondary,
            fontSize = 11.5.sp,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = baseUrl.value,
            onValueChange = { baseUrl.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("API Base URL") },
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(fontSize = 12.5.sp, fontFamily = FontFamily.Monospace),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.height(8.dp))
        // Reading revealKey here subscribes this composition to it, so toggling it from the
        // trailing icon swaps the masking without further wiring.
        val showKey = revealKey.value
        // The reveal toggle lives in the trailing icon, which receives the biometric gate
        // callback. That way unmasking can be routed through the gate whenever bioLock is on.
        OutlinedTextField(
            value = apiKey.value,
            onValueChange = { apiKey.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("API Key (local AES-256-GCM)") },
            placeholder = { Text("nhập key cục bộ") },
            singleLine = true,
            visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
            trailingIcon = {
                AiSettingsBioLockContent(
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
            OutlinedTextField(
                value = selectedModel.value,
                onValueChange = { selectedModel.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Model ID") },
                placeholder = { Text("gpt-4o-mini / deepseek-chat") },
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(fontSize = 12.sp, fontFamily = FontFamily.Monospace),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
            )
            // Scan, Save and Test all read the live field values rather than the stored config, so
            // they work with unsaved edits. They are disabled while aiBusy is true, so only one
            // request runs at a time.
            FilledTonalButton(
                onClick = { vm.scanAiModelsFromApi(baseUrl.value, apiKey.value) },
                enabled = !aiBusy.value,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
            ) { Text("Quét") }
        }
        // The model list section, header included, appears only after a scan returns at least one
        // model.
        if (aiConfig.value.availableModels.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Danh sách Model quét từ API (${aiConfig.value.availableModels.size}):", color = palette.textSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // The chips scroll sideways instead of wrapping. Each label is held between 50 and 200
            // dp and ellipsized, so one long model ID cannot fill the row.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping a chip selects the model and saves at once, using whatever URL and key
                // are currently in the fields. Typing in the Model ID field only updates local
                // state until Save is pressed.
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
            Button(
                onClick = { vm.saveAiProviderSettings(baseUrl.value, apiKey.value, selectedModel.value) },
                modifier = Modifier.weight(1f),
                enabled = !aiBusy.value,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
            ) { Text("Lưu cấu hình") }
            FilledTonalButton(
                onClick = { vm.testAiProvider(baseUrl.value, apiKey.value, selectedModel.value) },
                modifier = Modifier.weight(1f),
                enabled = !aiBusy.value,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
            ) {
                // The content description is null because the "Test API" text beside the icon
                // already labels the button.
                Icon(Icons.Filled.Send, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Test API")
            }
        }
        Spacer(Modifier.height(6.dp))
        Text("Trạng thái test gần nhất: ${aiConfig.value.lastTestStatus}", color = HyperColors.HyperBlue, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
        // The status note is hidden when it is empty or only whitespace.
        if (statusNote.value.isNotBlank()) {
            Text(statusNote.value, modifier = Modifier.padding(top = 3.dp), color = palette.textSecondary, fontSize = 11.5.sp)
        }
        }
    }
}
