/*
 * Builds the WAN security screen: a scrolling column of cards for network identity and report
 * sharing, speed test and IDS alert count, SLA monitoring, ping targets, SSL certificate audit and
 * an about text. All displayed data comes from state flows on the view model and its repo,
 * collected once at the top so each new emission recomposes the cards that read it. Buttons only
 * call view-model methods, and the screen shows their outcome solely through those same collected
 * flows. Text typed into the note, host and port fields is kept locally and handed to the view
 * model when a button is pressed. InfoRow is the shared label/value row, and its internal
 * visibility lets other files in the module use it.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperSurfaceCard
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette
import com.pririnix.sentinel.ui.theme.LocalHyperPalette

@Composable
fun WanSecurityScreen(vm: MainViewModel, onShareFile: (String) -> Unit) {
    // The palette is read from a composition local, so every card on this screen takes its colours
    // from whatever palette an ancestor provides.
    val palette = LocalHyperPalette.current
    val localNetwork by vm.repo.localNetwork.collectAsState()
    val wanTelemetry by vm.repo.wanTelemetry.collectAsState()
    val pingTargets by vm.repo.pingTargets.collectAsState()
    val slaMonitoring by vm.slaMonitoring.collectAsState()
    val speedTestBusy by vm.speedTestBusy.collectAsState()
    val sslAuditResult by vm.sslAuditResult.collectAsState()
    val sslBusy by vm.sslBusy.collectAsState()

    // The field contents live in remember, so they survive recomposition but are reset to these
    // defaults when the composable leaves the composition or the activity is recreated.
    var slaNoteText by remember { mutableStateOf("") }
    var sslHostText  by remember { mutableStateOf("cloudflare.com") }
    // The port is kept as raw text and passed unparsed to runSslAudit, so any validation of a
    // non-numeric or empty port happens there, not here.
    var sslPortText  by remember { mutableStateOf("443") }
    // This is held as the MutableState object itself rather than through a by delegate, so the
    // same state holder can be passed to WanSecuritySlaItem and stays owned by this screen across
    // recompositions.
    val customSlaHost = remember { mutableStateOf("") }

    // Items appear in the order declared below. Each item lambda runs only while that item is
    // composed, so flows collected inside an item are active only while it is on screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── Card 1: Network Identity + Complete Report ────────────────────
        item {
            HyperSurfaceCard {
                HyperSectionHeader(palette, "NETWORK IDENTITY")
                Spacer(Modifier.height(8.dp))
                InfoRow("SSID", localNetwork.wifiSsid, palette.textPrimary)
                InfoRow("BSSID", localNetwork.wifiBssid, palette.textPrimary)
                // Numbers are interpolated as-is with their unit. For example, an rssiDbm of -60
                // shows as "-60 dBm" and a linkSpeedMbps of 433 as "433 Mbps".
                InfoRow("RSSI", "${localNetwork.rssiDbm} dBm", palette.textPrimary)
                InfoRow("LINK", "${localNetwork.linkSpeedMbps} Mbps", palette.textPrimary)
                InfoRow("LOCAL", localNetwork.localIp, palette.textPrimary)
                InfoRow("PUBLIC", wanTelemetry.publicIp, palette.textPrimary)
                InfoRow("ASN",
                    "${wanTelemetry.asn} · ${wanTelemetry.isp}", palette.textPrimary)
                Spacer(Modifier.height(8.dp))
                // exportCompleteReport returns a nullable string. When it returns null, let skips
                // the call and nothing is shared. Otherwise the returned string is passed straight
                // to onShareFile.
                Button(
                    onClick = { vm.exportCompleteReport()?.let(onShareFile) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.surfaceSubtle,
                    ),
                    shape = RoundedCornerShape(8.dp),
                ) { Text("Share Complete Report",
                        color = palette.textPrimary) }
            }
        }
        // rememberUpdatedState wraps the current telemetry and network values in State objects
        // that are refreshed on every recomposition, so the child reads the latest value through
        // State.value instead of a snapshot taken when the item was first composed.
        item { WanSecurityCardItem(palette, vm, onShareFile, rememberUpdatedState(wanTelemetry), rememberUpdatedState(localNetwork)) }
        item { WanSecurityHeaderItem(rememberUpdatedState(localNetwork), palette) }
        // ── Card 2: Speed + IDS ───────────────────────────────────────────
        item {
            HyperSurfaceCard {
                HyperSectionHeader(palette, "SPEED & IDS")
                Spacer(Modifier.height(8.dp))
                // The alert list is collected inside this item rather than at the top, so only
                // this card recomposes on new alerts. Only the list's size is shown; for example,
                // three alerts show as "3".
                InfoRow("IDS ALERTS", "${vm.repo.alerts.collectAsState().value.size}", palette.textPrimary)
                Spacer(Modifier.height(8.dp))
                // The button is disabled while speedTestBusy is true, so a second speed test
                // cannot be started from here until the flow reports the first one finished.
                Button(
                    onClick = { vm.runSpeedTest() },
                    enabled = !speedTestBusy,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.surfaceSubtle,
                    ),
                    shape = RoundedCornerShape(8.dp),
                ) { Text(if (speedTestBusy) "Speedtest running..." else "Run Speedtest",
                        color = palette.textPrimary) }
            }
        }
        item { WanSecuritySpeedTestItem(vm, palette, rememberUpdatedState(wanTelemetry), rememberUpdatedState(speedTestBusy)) }
        // ── Card 3: SLA Monitor ───────────────────────────────────────────
        item {
            // A null accent leaves the card with its default look; the emerald accent appears only
            // while SLA monitoring is on.
            HyperSurfaceCard(accent = if (slaMonitoring) HyperColors.HyperEmerald else null) {
                HyperSectionHeader(palette, "THE PATROL — SLA MONITOR")
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The switch is driven by the collected flow, not local state, so toggling it
                    // changes nothing on screen until setSlaMonitoring causes slaMonitoring to
                    // emit the new value.
                    Switch(
                        checked = slaMonitoring,
                        onCheckedChange = { vm.setSlaMonitoring(it) },
                        colors = SwitchDefaults.colors(checkedThumbColor = HyperColors.HyperEmerald),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Run active monitoring to trigger truth engine",
                        color = palette.textPrimary,
                        fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = slaNoteText,
                    onValueChange = { slaNoteText = it },
                    label = { Text("Note") },
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(color = palette.textPrimary),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // The note text is passed exactly as typed, including an empty string, and the
                // field is not cleared afterwards, so the same note is reused on the next press.
                Button(
                    onClick = { vm.generateSlaArtifact(slaNoteText) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = palette.surfaceSubtle,
                    ),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Generate SLA Artifact (txt)",
                        color = palette.textPrimary) }
            }
        }
        // The ping-target items that follow are keyed by host, and LazyColumn requires unique
        // keys, so two targets with the same host would fail at layout. The index i is read
        // against the same pingTargets list that produced the count.
        item { WanSecuritySlaItem(vm, palette, rememberUpdatedState(slaMonitoring), customSlaHost) }
        // ── Ping targets ──────────────────────────────────────────────────
        items(pingTargets.size, key = { pingTargets[it].host }) { i ->
            WanSecurityPingItem(pingTargets, palette, i)
        }
        // ── Card 4: SSL Audit ─────────────────────────────────────────────
        item {
            HyperSurfaceCard {
                HyperSectionHeader(palette, "SSL CERT AUDIT")
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The weights 1.5, 0.6 and 0.8 split the row's width left after the two 4 dp
                    // spacers, giving the host field about half and the port field about a fifth.
                    OutlinedTextField(
                        value = sslHostText,
                        onValueChange = { sslHostText = it },
                        label = { Text("Domain / IP") },
                        singleLine = true,
                        textStyle = LocalTextStyle.current.copy(color = palette.textPrimary),
                        modifier = Modifier.weight(1.5f),
                    )
                    Spacer(Modifier.width(4.dp))
                    OutlinedTextField(
                        value = sslPortText,
                        onValueChange = { sslPortText = it },
                        label = { Text("Port") },
                        singleLine = true,
                        textStyle = LocalTextStyle.current.copy(color = palette.textPrimary),
                        modifier = Modifier.weight(0.6f),
                    )
                    Spacer(Modifier.width(4.dp))
                    // Host and port strings are sent as typed. The button is disabled while
                    // sslBusy is true, so only one audit can be started at a time from this card.
                    Button(
                        onClick = { vm.runSslAudit(sslHostText, sslPortText) },
                        enabled = !sslBusy,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = HyperColors.HyperCyan.copy(alpha = 0.18f),
                        ),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.weight(0.8f),
                    ) { Text(if (sslBusy) "..." else "Audit", fontSize = 12.sp) }
                }
                // The result block is composed only when an audit result exists; while
                // sslAuditResult is null, the card shows just the input row.
                sslAuditResult?.let { res ->
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Grades map to colours by exact string match. "D" and any other value,
                        // such as "F" or "a", fall through to crimson.
                        val gradeColor = when (res.grade) {
                            "A"  -> HyperColors.HyperEmerald
                            "B"  -> HyperColors.HyperCyan
                            "C"  -> HyperColors.HyperAmber
                            "D"  -> HyperColors.HyperCrimson
                            else -> HyperColors.HyperCrimson
                        }
                        HyperPill(palette, "GRADE ${res.grade}", gradeColor)
                        Spacer(Modifier.width(8.dp))
                        Text(res.host, color = palette.textPrimary, fontSize = 13.sp,
                            fontWeight = FontWeight.Bold)
                    }
                    InfoRow("ISSUER", res.issuer, palette.textPrimary)
                    InfoRow("EXPIRES", res.validUntil, palette.textPrimary)
                    InfoRow("DAYS LEFT", "${res.daysRemaining} day(s)", palette.textPrimary)
                    // joinToString uses its default ", " separator, so an empty SAN list shows as
                    // an empty value.
                    InfoRow("SAN", res.sans.joinToString(), palette.textPrimary)
                    InfoRow("WEAK TLS", if (res.hasWeakTls) "YES — RISK" else "NO",
                        if (res.hasWeakTls) HyperColors.HyperCrimson else HyperColors.HyperEmerald)
                    // Risk lines are drawn in emerald only when the grade is exactly "A"; any
                    // other grade colours them crimson.
                    if (res.riskMessages.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        res.riskMessages.forEach { risk ->
                            Text("• $risk",
                                color = if (res.grade == "A") HyperColors.HyperEmerald else HyperColors.HyperCrimson,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }
        }
        // ── Card 5: About the app ─────────────────────────────────────────
        item {
            HyperSurfaceCard(accent = HyperColors.HyperIndigo) {
                HyperSectionHeader(palette, "ABOUT THIS APP")
                Spacer(Modifier.height(6.dp))
                Text(
                    "LAN+WAN Sentinel is a native local-first network auditor. " +
                    "All actions such as speedtest run directly on-device. " +
                    "Per-device ISP routed speed counters and daily quotas are NOT " +
                    "supported on Android for security reasons: raw packet interfaces " +
                    "under background are privileged API. So we include a clear " +
                    "warning label next to the per-device KB/s column.",
                    color = palette.textMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(6.dp))
                // This shows the same SSID as the identity card.
                InfoRow("AUDITING", localNetwork.wifiSsid, palette.textMuted)
            }
        }
    }
}

/**
 * SpaceBetween pushes the label to the left edge and the value to the right. The 12 dp spacer
 * keeps a minimum gap when a long value fills the row, and Top alignment keeps the label level
 * with the first line of a value that wraps. The label colour always comes from the palette, while
 * the value colour is chosen by the caller.
 */
@Composable
internal fun InfoRow(label: String, value: String, valueColor: Color) {
    val palette = LocalHyperPalette.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = palette.textMuted, fontSize = 12.sp)
        Spacer(Modifier.width(12.dp))
        Text(value, color = valueColor, fontSize = 12.sp,
            fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
    }
}

/** Small upper-case heading at the top of a card. */
@Composable
private fun HyperSectionHeader(palette: HyperPalette, text: String) =
    Text(text, color = palette.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

/** A small coloured label, e.g. the certificate grade. */
@Composable
private fun HyperPill(palette: HyperPalette, text: String, color: Color) =
    Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.background(color.copy(alpha = 0.15f), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
