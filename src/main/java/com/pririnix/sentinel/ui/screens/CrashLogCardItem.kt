/*
 * Wraps the crash-log content in a HyperCard with 14dp padding, forwarding every constructor value
 * unchanged. Its LazyItemScope parameter marks it for use as a lazy list item.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class CrashLogCardItem(
    private val crashText: String,
    private val palette: HyperPalette,
    private val clipboard: ClipboardManager,
    private val vm: MainViewModel,
    private val lastCrashLogState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        HyperCard(
            padding = 14.dp,
        ) {
            // A new CrashLogCardContent is built on each recomposition and is handed the card's
            // content receiver as its ColumnScope.
            CrashLogCardContent(crashText, palette, clipboard, vm, lastCrashLogState).invoke(this)
        }
    }
}
