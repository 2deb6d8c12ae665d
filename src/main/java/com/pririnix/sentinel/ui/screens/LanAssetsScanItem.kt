/*
 * Shows scan status and progress as one lazy-list item inside a HyperCard with 12dp padding,
 * building a new LanAssetsScanContent from the same palette and states on each composition and
 * running it in the card's content scope.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/** Scan progress card. */
internal class LanAssetsScanItem(
    private val palette: HyperPalette,
    private val scanProgress: State<Float>,
    private val scanStatus: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.apply {
            HyperCard(padding = 12.dp) {
                    LanAssetsScanContent(palette, scanProgress, scanStatus)(this)
                }
        }
    }
}
