/*
 * Wraps the content from SiteIntroCard(palette) in a HyperCard with 14 dp padding, as one lazy
 * list item.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.RoutersAndSitesHyperCardItem(
    palette: HyperPalette
) {
    HyperCard(padding = 14.dp) {
        with(SiteIntroCard(palette)) { invoke() }
    }
}
