/*
 * Renders the ping tool card as a lazy-list item: a host field, a start/stop button and, once any
 * results exist, a row of summary badges. The host text lives in caller-owned MutableState, so
 * edits survive recomposition, and its current value is what the button hands to the view model.
 * The running flag and history are read-only State, while the valid samples and the loss
 * percentage arrive precomputed, so the card itself only derives average, minimum and maximum.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette

/**
 * Reading running.value and history.value inside the body subscribes this composable, so it
 * recomposes when the view model flips the running flag or appends a sample.
 */
@Composable
fun LazyItemScope.PingToolItem(
    palette: HyperPalette, model: MainViewModel,
    host: MutableState<String>, running: State<Boolean>,
    history: State<List<Long>>, valid: List<Long>, loss: Int
) {
    HyperCard {
        Text(
            "Ping Pro (ICMP / TCP RTT & Packet Loss)",
            color      = palette.textPrimary,
            fontSize   = 15.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))

        Row(
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each keystroke writes straight into host, so the field is controlled by the caller's
            // state, and singleLine keeps newlines out of the host string.
            OutlinedTextField(
                value         = host.value,
                onValueChange = { host.value = it },
                modifier      = Modifier.weight(1f),
                label         = { Text("Host / IP", fontSize = 12.sp) },
                singleLine    = true
            )
            // One button both starts and stops: togglePingTool receives the current host text, and
            // running picks the look, crimson with a stop icon while running and blue with a play
            // icon otherwise.
            Button(
                onClick = { model.togglePingTool(host.value) },
                shape   = RoundedCornerShape(14.dp),
                colors  = ButtonDefaults.buttonColors(
                    containerColor = if (running.value) HyperColors.HyperCrimson
                                     else HyperColors.HyperBlue
                ),
                content = {
                    Icon(
                        if (running.value) Icons.Default.Stop else Icons.Default.PlayArrow,
                        null, Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        if (running.value) "Dừng" else "Ping",
                        fontWeight = FontWeight.Bold, maxLines = 1
                    )
                }
            )
        }

        // The badges stay hidden until history has at least one entry, but valid can still be
        // empty at that point, so every statistic badge carries a dash fallback.
        if (history.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // average() yields a Double and toInt() truncates it, so samples of 10 and 15 ms
                // show as Avg 12ms.
                HyperBadge(
                    "Avg ${if (valid.isEmpty()) "-" else "${valid.average().toInt()}ms"}",
                    HyperColors.HyperBlue
                )
                HyperBadge("Min ${valid.minOrNull() ?: "-"}ms",  HyperColors.HyperEmerald)
                HyperBadge("Max ${valid.maxOrNull() ?: "-"}ms",  HyperColors.HyperAmber)
                // Any loss above zero turns the badge crimson, and exactly 0% stays emerald.
                HyperBadge(
                    "Loss ${loss}%",
                    if (loss > 0) HyperColors.HyperCrimson else HyperColors.HyperEmerald
                )
            }
        }
    }
}
