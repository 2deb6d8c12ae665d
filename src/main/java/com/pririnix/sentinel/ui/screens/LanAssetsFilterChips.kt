/*
 * Renders a horizontally scrolling row of filter chips, one per DeviceFilter entry, and writes the
 * tapped entry into the shared selectedFilter state. The chip whose entry equals that state's
 * current value is shown as selected, so a tap recomposes the row with the new chip highlighted.
 * Each chip's label comes from LanAssetsChipLabel, which receives the chip's filter together with
 * the device list state.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.NetworkDevice

/** Filter chips. */
internal class LanAssetsFilterChips(
    private val selectedFilter: MutableState<DeviceFilter>,
    private val devices: State<List<NetworkDevice>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow the enum's declaration order; each onClick lambda is remembered with
            // its filter as the key, so recompositions reuse the same lambda for that chip instead
            // of allocating a new one.
            DeviceFilter.entries.forEach { filter ->
                FilterChip(
                    selected  = filter == selectedFilter.value,
                    onClick   = remember(filter) { { selectedFilter.value = filter } },
                    label     = { LanAssetsChipLabel(filter, devices) },
                    shape     = RoundedCornerShape(50),
                )
            }
        }
    }
}
