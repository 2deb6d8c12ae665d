package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pririnix.sentinel.engine.wan.WanMonitorEngine
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Renders one hop as a card with 16dp horizontal and 12dp vertical padding.
 */
internal class TracerouteItemContent(
    private val items: List<WanMonitorEngine.TracerouteHop>,
    private val palette: HyperPalette,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val hop = items[index]
        HyperCard(horizontalPadding = 16.dp, verticalPadding = 12.dp) {
            with(TracerouteHopContent(hop, palette)) { Content() }
        }
    }
}
