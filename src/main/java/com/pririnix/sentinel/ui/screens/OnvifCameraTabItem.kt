/*
 * Places the ONVIF camera form inside a HyperCard as a single lazy-list item. The palette, view
 * model, ip, field states and busy state all go unchanged to OnvifCameraTabCardBody.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.OnvifCameraTabItem(
    palette: HyperPalette,
    pass: MutableState<String>,
    vm: MainViewModel,
    ip: String,
    portText: MutableState<String>,
    user: MutableState<String>,
    busy: State<Boolean>,
) {
        HyperCard(
            content = { OnvifCameraTabCardBody(palette = palette, pass = pass, vm = vm, ip = ip, portText = portText, user = user, busy = busy) },
        )
}
