/*
 * Builds the protection settings block inside a caller's Column: a header with an on/off switch, a
 * row of mode chips, a data-threshold slider, and capture buttons. Every shown value is read from
 * the State parameters during composition, so a change to any of them recomposes this block. User
 * actions never change local state. They go out through vm.repo setters, vm.togglePcapRecording or
 * the callbacks, and come back as new State values.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.VpnInspectionMode
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
private fun ColumnScope.FirewallDlpColumnContent(
    palette: HyperPalette,
    vm: MainViewModel,
    onToggleVpnRequest: () -> Unit,
    vpnMode: State<VpnInspectionMode>,
    vpnRunning: State<Boolean>,
    dlpThreshold: State<Int>,
    onShareFile: (String) -> Unit,
    lastPcap: State<String?>,
    pcapRecording: State<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take all leftover width, which keeps the switch pinned
        // to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Chế độ Bảo vệ DPI & PCAP",
                color = palette.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                vpnMode.value.subtitleVi,
                color = palette.textSecondary,
                fontSize = 11.5.sp,
            )
        }
        // The new checked value is ignored. The switch shows only vpnRunning, so it moves only
        // once the caller's request actually changes that state.
        Switch(
            checked = vpnRunning.value,
            onCheckedChange = { onToggleVpnRequest() },
        )
    }
    Spacer(modifier = Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // One chip per enum entry, in declaration order. A chip is selected when its entry equals
        // the current mode, so exactly one chip is ever highlighted.
        VpnInspectionMode.entries.forEach { mode ->
            FilterChip(
                selected = vpnMode.value == mode,
                onClick = { vm.repo.setVpnMode(mode) },
                label = {
                    Text(mode.labelVi, fontSize = 11.sp)
                },
            )
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    Text(
        "Ngưỡng cảnh báo tuồn dữ liệu ra WAN (DLP): ${dlpThreshold.value} MB / đích",
        color = palette.textPrimary,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // The range is 5 to 500. onValueChange fires repeatedly while dragging, and toInt truncates
    // each value, so 37.8 is stored as 37 and the label above then shows 37 MB.
    Slider(
        value = dlpThreshold.value.toFloat(),
        onValueChange = { vm.repo.setDlpThresholdMb(it.toInt()) },
        valueRange = 5f..500f,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(
            onClick = { vm.togglePcapRecording() },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(if (pcapRecording.value) "Dừng PCAP" else "Ghi PCAP")
        }
        // With no recorded file only the record button is shown, filling the row. Once a path
        // exists, the two buttons split the width equally.
        if (lastPcap.value != null) {
            Button(
                onClick = { onShareFile(lastPcap.value!!) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("Chia sẻ")
            }
        }
    }
}
