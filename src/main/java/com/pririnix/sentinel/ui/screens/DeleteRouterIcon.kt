/*
 * A trash icon for removing a router, tinted with the palette's muted text colour.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun DeleteRouterIcon(palette: HyperPalette) {
    // The second argument is the content description that accessibility services read aloud.
    Icon(Icons.Rounded.DeleteOutline, "Xóa router", tint = palette.textMuted)
}
