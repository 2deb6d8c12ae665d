/*
 * Wraps the AI provider settings form in a HyperCard and passes every state holder and callback
 * unchanged to AiSettingsCardContent.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * The MutableState parameters let the form write the base URL, key, reveal flag and chosen model
 * straight back into the caller's state, while State parameters arrive read-only. The gate
 * callback takes a prompt and a success action, the same shape AiRevealKeyButton uses.
 */
@Composable
internal fun LazyItemScope.AiSettingsCard( palette: HyperPalette,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    revealKey: MutableState<Boolean>,
    bioLock: State<Boolean>,
    onRequestBiometricGate: (String, () -> Unit) -> Unit,
    selectedModel: MutableState<String>,
    vm: MainViewModel,
    aiBusy: State<Boolean>,
    aiConfig: State<AiProviderConfig>,
    statusNote: State<String>,
) = HyperCard(content = {
        AiSettingsCardContent(
            palette = palette,
            baseUrl = baseUrl,
            apiKey = apiKey,
            revealKey = revealKey,
            bioLock = bioLock,
            onRequestBiometricGate = onRequestBiometricGate,
            selectedModel = selectedModel,
            vm = vm,
            aiBusy = aiBusy,
            aiConfig = aiConfig,
            statusNote = statusNote
        )
    })
