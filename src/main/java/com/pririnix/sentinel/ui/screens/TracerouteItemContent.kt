/*
 * Holds two traceroute renderers for a lazy list. The extension composable shows a card with a
 * host field and a Trace button. Typing updates the host state that the caller owns. A click
 * passes the current text to model.runTracerouteTool, and the running state disables the button
 * and changes its label. The class of the same name keeps a list of hops and delegates the hop at
 * a given index to TracerouteHopContent.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette
import com.pririnix.sentinel.engine.wan.WanMonitorEngine

@Composable
internal fun LazyItemScope.TracerouteItemContent(
    palette: HyperPalette,
    model: MainViewModel,
    host: MutableState<String>,
    running: State<Boolean>,
) {
    HyperCard {
        Text(
            "Traceroute (Theo vết từng Hop định tuyến)",
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = host.value,
                onValueChange = { host.value = it },
                label = { Text("Địa chỉ IP (VD: 8.8.8.8)") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )

            Button(
                onClick = { model.runTracerouteTool(host.value) },
                enabled = !running.value,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(if (running.value) "Đang dò..." else "Trace")
            }
        }
    }
}

/**
 * Renders one hop as a card with 12dp padding.
 */
internal class TracerouteItemContent(
    private val items: List<WanMonitorEngine.TracerouteHop>,
    private val palette: HyperPalette,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val hop = items[index]
        HyperCard(padding = 12.dp) {
            with(TracerouteHopContent(hop, palette)) { Content() }
        }
    }
}
