package com.pririnix.sentinel.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Card wrapper only: the caller owns both states, which pass unchanged to
 * WanSecuritySlaContent inside HyperCard.
 */
@Composable
internal fun WanSecuritySlaItem(
    vm: MainViewModel,
    p: HyperPalette,
    slaMonitoring: State<Boolean>,
    customSlaHost: MutableState<String>,
) {
    HyperCard {
                    WanSecuritySlaContent(vm, p, slaMonitoring, customSlaHost)
                }
}
