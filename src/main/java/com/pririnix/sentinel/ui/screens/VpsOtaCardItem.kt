/*
 * Places the VPS sync and OTA update card in a lazy list by wrapping VpsOtaCardContent in a
 * HyperCard. The four MutableState parameters (URL, token, agent, auto-sync) pass through as
 * editable holders the caller owns. The rest are read-only State values or callbacks.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pririnix.sentinel.model.OtaUpdateInfo
import com.pririnix.sentinel.model.VpsSyncConfig
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import java.io.File

/**
 * Like VaultCardItem, the LazyItemScope receiver limits calls to lazy list item content. The scope
 * itself is not used here.
 */
@Composable
internal fun LazyItemScope.VpsOtaCardItem(
    p: com.pririnix.sentinel.ui.theme.HyperPalette,
    vpsUrl: MutableState<String>,
    otaProgress: State<Float>,
    vpsToken: MutableState<String>,
    vpsAgent: MutableState<String>,
    vpsAutoSync: MutableState<Boolean>,
    vm: MainViewModel,
    vpsBusy: State<Boolean>,
    vpsNote: State<String>,
    vpsConfig: State<VpsSyncConfig>,
    onInstallApk: (File) -> Unit,
    otaStatus: State<String>,
    otaUpdate: State<OtaUpdateInfo?>,
    otaBusy: State<Boolean>
) {
    HyperCard {
        // Arguments are passed by name, so adding or reordering parameters on VpsOtaCardContent
        // cannot silently swap same-typed states such as vpsBusy and otaBusy.
        VpsOtaCardContent(
            p = p, vpsUrl = vpsUrl, otaProgress = otaProgress, vpsToken = vpsToken,
            vpsAgent = vpsAgent, vpsAutoSync = vpsAutoSync, vm = vm, vpsBusy = vpsBusy,
            vpsNote = vpsNote, vpsConfig = vpsConfig, onInstallApk = onInstallApk,
            otaStatus = otaStatus, otaUpdate = otaUpdate, otaBusy = otaBusy
        )
    }
}
