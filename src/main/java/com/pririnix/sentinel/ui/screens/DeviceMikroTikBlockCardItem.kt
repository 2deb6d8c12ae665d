/*
 * Adds one lazy-list item that wraps the block card body in a HyperCard and forwards every state
 * holder unchanged. Because the holders are passed on rather than read here, the card sees their
 * current values when it composes and when it is clicked.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard

/** LazyListScope item chứa card chặn IP trên MikroTik. */
internal fun LazyListScope.deviceMikroTikBlockCardItem(
    vm: MainViewModel,
    ip: String,
    portText: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    useTls: MutableState<Boolean>,
    blockTargetIp: MutableState<String>,
    busy: State<Boolean>,
) {
    // The item has no key, so its identity follows its position in the list.
    item {
        HyperCard {
            DeviceMikroTikBlockCardContent(
                vm = vm,
                ip = ip,
                portText = portText,
                user = user,
                pass = pass,
                useTls = useTls,
                blockTargetIp = blockTargetIp,
                busy = busy,
            )
        }
    }
}
