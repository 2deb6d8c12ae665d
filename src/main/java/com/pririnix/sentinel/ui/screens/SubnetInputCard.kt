/*
 * Wraps the CIDR entry field in a HyperCard as a lazy list item, passing the palette and the
 * shared cidr state through unchanged.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.SubnetInputCard(
    p: HyperPalette,
    cidr: MutableState<String>
) {
    HyperCard {
        SubnetInputContent(p = p, cidr = cidr)
    }
}
