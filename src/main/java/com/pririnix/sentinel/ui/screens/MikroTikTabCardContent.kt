/*
 * Wraps the router's resource info in a HyperCard and hands all drawing to
 * DeviceMikroTikDhcpCardContent, passing the palette and info through unchanged.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pririnix.sentinel.model.MikroTikResourceInfo
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Lazy-item content: the DHCP lease card of a MikroTik router.
 */
@Composable
internal fun LazyItemScope.MikroTikTabCardContent(
    palette: HyperPalette,
    info: MikroTikResourceInfo,
) {
        HyperCard(
            content = { DeviceMikroTikDhcpCardContent(p = palette, info = info) },
        )
}
