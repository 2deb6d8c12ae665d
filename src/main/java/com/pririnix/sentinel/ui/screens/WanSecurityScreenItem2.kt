package com.pririnix.sentinel.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Card wrapper only: every argument passes unchanged to WanSecurityScreenItem2Content, which
 * renders inside HyperCard.
 */
@Composable
internal fun WanSecurityScreenItem2(
    vm: MainViewModel,
    p: HyperPalette,
    wan: State<WanTelemetry>,
    speedBusy: State<Boolean>,
) {
    HyperCard {
                        WanSecurityScreenItem2Content(vm, p, wan, speedBusy)
                    }
}
