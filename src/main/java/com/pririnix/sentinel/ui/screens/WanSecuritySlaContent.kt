/*
 * Draws the SLA monitoring section inside a caller's column: a title row whose switch shows
 * slaMonitoring and sends toggles to the view model, and an input row that adds a typed host as a
 * custom target. This code reads slaMonitoring but never writes it, and it is the only writer of
 * customSlaHost here.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import com.pririnix.sentinel.ui.theme.HyperPalette

/** SLA multi-target monitor card: monitoring toggle and custom target input. */

@Composable
internal fun ColumnScope.WanSecuritySlaContent(
    vm: MainViewModel,
    p: HyperPalette,
    slaMonitoring: State<Boolean>,
    customSlaHost: MutableState<String>,
) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            // The weight of 1f gives the text column all width the switch does not
                            // use, which keeps the switch at the right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Giám sát SLA Đa điểm (Latency / Jitter / Loss)", color = p.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text("Phát hiện ngay rớt mạng Gateway / ISP / Server công ty", color = p.textSecondary, fontSize = 11.5.sp)
                            }
                            // The new checked value is dropped and toggleSlaMonitor is called with
                            // no argument, so the switch moves only once the owner of
                            // slaMonitoring updates it.
                            Switch(checked = slaMonitoring.value, onCheckedChange = { vm.toggleSlaMonitor() })
                        }
                        Spacer(Modifier.height(8.dp))
                        // Custom input adding
                        Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Each keystroke goes straight into customSlaHost, and the weight of
                            // 1f stretches the field across the width the button leaves.
                            OutlinedTextField(
                                value = customSlaHost.value, onValueChange = { customSlaHost.value = it }, modifier = Modifier.weight(1f),
                                placeholder = { Text("Host / IP") },
                                singleLine = true,
                                shape = RoundedCornerShape(14.dp)
                            )
                            // The blank check drops whitespace-only input such as "  " without
                            // clearing the field, so the user can edit it.
                            FilledTonalButton(onClick = {
                                if (customSlaHost.value.isNotBlank()) {
                                    // The same host string is passed as both arguments.
                                    vm.addCustomSlaTarget(customSlaHost.value, customSlaHost.value)
                                    // The field is cleared only after a target is added, so a
                                    // later tap cannot submit the same host twice.
                                    customSlaHost.value = ""
                                }
                            }, shape = RoundedCornerShape(14.dp)) {
                                Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
                            }
                        }
}
