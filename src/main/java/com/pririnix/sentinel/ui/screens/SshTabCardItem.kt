/*
 * Wraps the SSH form in a HyperCard as a lazy-list item, passing the caller's form, busy and
 * connection values through unchanged to SshTabColumnContent.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

/** SSH command card. */
@Composable
internal fun sshTabCardItem(
    palette: HyperPalette,
    passState: MutableState<String>,
    vm: MainViewModel,
    ip: String,
    portTextState: MutableState<String>,
    userState: MutableState<String>,
    cmdState: MutableState<String>,
    busyState: State<Boolean>,
): @Composable (LazyItemScope.() -> Unit) {
    // The returned lambda holds the state objects themselves rather than copies of their values.
    return@sshTabCardItem {
        // The argument order here (ip, vm, palette first) differs from this function's own
        // parameter order and must match SshTabColumnContent's signature.
        HyperCard(
            content = { SshTabColumnContent(ip, vm, palette, userState, portTextState, passState, cmdState, busyState) }
        )
    }
}
