/*
 * Unwraps the three network states and passes their current values, with the selection callback,
 * to the topology map card. Reading each value here makes any change to the network, WAN or device
 * list recompose the map.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.ui.components.HyperTopologyMapCard

@Composable
internal fun LazyItemScope.DashboardTopologyItem(
    localNet: State<LocalNetworkSnapshot>,
    wan: State<WanTelemetry>,
    devices: State<List<NetworkDevice>>,
    onSelectDevice: (String) -> Unit,
) {
    HyperTopologyMapCard(
        localNet = localNet.value,
        wan = wan.value,
        devices = devices.value,
        onSelectDevice = onSelectDevice,
    )
}
