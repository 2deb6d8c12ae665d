/*
 * Wraps the empty-alerts message in a padded HyperCard for use as a lazy list item.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class SecurityAlertsEmptyCard(private val palette: HyperPalette) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // with() supplies the ColumnScope receiver that the text's extension operator needs.
        HyperCard(
            padding = 22.dp,
            content = { with(SecurityAlertsEmptyText(palette)) { invoke() } }
        )
    }
}
