package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pririnix.sentinel.model.MikroTikResourceInfo
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Implements the lazy-item content function type, so an instance can be passed directly wherever a
 * LazyItemScope content lambda is expected.
 */
internal class MikroTikTabCardContent(
    private val palette: HyperPalette,
    private val info: MikroTikResourceInfo,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        HyperCard(
            content = MikroTikTabCardBody(palette = palette, info = info),
        )
    }
}
