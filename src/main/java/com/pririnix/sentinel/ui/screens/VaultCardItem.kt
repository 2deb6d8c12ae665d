/*
 * Places the vault settings card in a lazy list by wrapping VaultCardContent in a HyperCard. The
 * function forwards every parameter unchanged, so the caller keeps ownership of the apiKey and
 * selectedModel holders and sees any writes made to them.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item, even though
 * the body uses nothing from that scope.
 */
@Composable
internal fun LazyItemScope.VaultCardItem(
    p: com.pririnix.sentinel.ui.theme.HyperPalette,
    vm: MainViewModel,
    apiKey: MutableState<String>,
    selectedModel: MutableState<String>,
    bioLock: State<Boolean>,
    onRequestBiometricGate: (String, () -> Unit) -> Unit,
    flagSecure: State<Boolean>
) {
    HyperCard {
        VaultCardContent(
            palette = p, vm = vm, apiKey = apiKey, selectedModel = selectedModel,
            bioLock = bioLock, onRequestBiometricGate = onRequestBiometricGate,
            flagSecure = flagSecure
        )
    }
}
