/*
 * Adds one lazy-list item holding the MikroTik authentication card, a HyperCard around
 * DeviceMikroTikTabContent. When the caller passes the same port, TLS, user and pass holders here
 * and to the block card, the credentials typed in this card are the ones the block button reads.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * LazyListScope item chứa card xác thực MikroTik.
 */
internal fun LazyListScope.deviceMikroTikCardItem(
    palette: HyperPalette,
    portText: MutableState<String>,
    useTls: MutableState<Boolean>,
    user: MutableState<String>,
    pass: MutableState<String>,
    vm: MainViewModel,
    ip: String,
    busy: State<Boolean>,
) {
    item {
        HyperCard {
            // Arguments go by name because the callee renames them. User and pass are both
            // MutableState<String>, so swapping them by position would still compile.
            DeviceMikroTikTabContent(
                palette = palette,
                portState = portText,
                useTlsState = useTls,
                userState = user,
                passState = pass,
                viewModel = vm,
                ip = ip,
                busyState = busy,
            )
        }
    }
}
