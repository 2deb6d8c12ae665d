/*
 * Wraps the connector content in a HyperCard so that one lazy list item shows one snapshot.
 * HyperCard's content lambda supplies the ColumnScope receiver that ConnectorCardContent requires.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pririnix.sentinel.model.EnterpriseConnectorSnapshot
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.ConnectorCardItem(
    snap: EnterpriseConnectorSnapshot,
    palette: HyperPalette
) {
    HyperCard {
        ConnectorCardContent(snap, palette)
    }
}
