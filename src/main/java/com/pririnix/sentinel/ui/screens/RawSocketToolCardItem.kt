/*
 * Places the raw socket tool form inside a HyperCard as one lazy list item. It passes the palette,
 * the view model and each state holder unchanged to RawSocketToolContent. The input fields arrive
 * as MutableState so that content can both read and write them, while busy comes in as read-only
 * State.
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
internal fun LazyItemScope.RawSocketToolCardItem(
    p: HyperPalette,
    vm: MainViewModel,
    host: MutableState<String>,
    port: MutableState<String>,
    isUdp: MutableState<Boolean>,
    isHex: MutableState<Boolean>,
    payload: MutableState<String>,
    busy: State<Boolean>
) {
    HyperCard {
        RawSocketToolContent(
            p = p,
            vm = vm,
            host = host,
            port = port,
            isUdp = isUdp,
            isHex = isHex,
            payload = payload,
            busy = busy
        )
    }
}
