/*
 * Shows the Wake-on-LAN card as one lazy-list item inside a HyperCard. On every composition it
 * builds a new WakeOnLanCardContent from the same palette, view model and MAC state, then calls
 * its Content through with().
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class WakeOnLanItemContent(
    private val palette: HyperPalette,
    private val vm: MainViewModel,
    private val macState: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        HyperCard {
            with(WakeOnLanCardContent(palette, vm, macState)) { Content() }
        }
    }
}
