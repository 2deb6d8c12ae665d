package com.pririnix.sentinel.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Revealing the API key goes through the biometric gate when the bio lock is enabled; hiding it never does.
@Composable
internal fun AiRevealKeyButton(bioLock: State<Boolean>,
    onRequestBiometricGate: (String, () -> Unit) -> Unit, revealKey: MutableState<Boolean>) { IconButton(onClick = {
                if (!revealKey.value && bioLock.value) {
                    // revealKey becomes true only when the gate runs this callback, so the key
                    // stays hidden until that happens.
                    onRequestBiometricGate("Xác thực để hiển thị API Key") { revealKey.value = true }
                } else revealKey.value = !revealKey.value
            }) { AiRevealKeyIcon(revealKey) } }
