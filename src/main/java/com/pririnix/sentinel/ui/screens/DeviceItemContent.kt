/*
 * Renders one device row of a lazy list by index. Tapping the card passes that device's ip string
 * to onSelectDevice, not the device object itself.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pririnix.sentinel.model.NetworkDevice

internal class DeviceItemContent(
    private val items: List<NetworkDevice>,
    private val onSelectDevice: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val device = items[index]
        DeviceListCard(device = device, onClick = { onSelectDevice(device.ip) })
    }
}
