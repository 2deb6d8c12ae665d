/*
 * Adds one lazy-list item that wraps the error body in a HyperCard. The caller decides when to add
 * it, since the body draws whatever info.error holds.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.pririnix.sentinel.model.MikroTikResourceInfo
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/** LazyListScope item hiển thị lỗi kết nối MikroTik API. */
internal fun LazyListScope.deviceMikroTikErrorCardItem(info: MikroTikResourceInfo, palette: HyperPalette) {
    item {
        HyperCard {
            DeviceMikroTikErrorCardContent(info = info, palette = palette)
        }
    }
}
