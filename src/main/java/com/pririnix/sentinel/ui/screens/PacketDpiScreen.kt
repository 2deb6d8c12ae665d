/*
 * Renders the packet inspection screen as three tabs: live captured packets, firewall rules with
 * DLP and PCAP controls, and IDS alerts. All data comes from StateFlows on model.repo, collected
 * with collectAsState, so every list and badge recomposes when the repository emits. User actions
 * such as adding, toggling or deleting rules, changing the inspection mode, the DLP threshold or
 * PCAP recording go straight back to the repository or view model. Packet rows feed a detail
 * dialog whose chips turn a packet's destination IP, host or port into a new firewall rule.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.PacketAction
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.RuleType
import com.pririnix.sentinel.model.VpnInspectionMode
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperButton
import com.pririnix.sentinel.ui.components.HyperChip
import com.pririnix.sentinel.ui.components.HyperSegmentedTabs
import com.pririnix.sentinel.ui.components.HyperSurfaceCard
import com.pririnix.sentinel.ui.components.RiskBadge
import com.pririnix.sentinel.ui.components.severityColor
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.LocalHyperPalette

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Entry composable that owns the selected tab index and routes to one of three private tab
 * composables, passing the VPN toggle and file-share callbacks down unchanged.
 */
@Composable
fun PacketDpiScreen(
    model: MainViewModel,
    onToggleVpn: () -> Unit,
    onShareFile: (String) -> Unit
) {
    // Tab index held with remember, so it survives recomposition but resets to the first tab when
    // this screen leaves composition.
    var tab by remember { mutableIntStateOf(0) }
    val alerts by model.repo.alerts.collectAsState()
    // Counts alerts not yet acknowledged; for example, five alerts with two acknowledged give 3,
    // which is shown in the third tab label.
    val unackCount = alerts.count { !it.acknowledged }
    // The third label changes with the count, so with 3 pending it reads "IDS (3)"; with none it
    // falls back to the plain alerts title.
    val tabs = listOf("Gói tin DPI", "Firewall & DLP", if (unackCount > 0) "IDS ($unackCount)" else "Cảnh báo IDS")

    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.padding(16.dp, 4.dp)) {
            // The segmented tabs report the tapped index, which is written back to tab and drives
            // the when block below.
            HyperSegmentedTabs(tabs, tab, { tab = it })
        }
        // Only indices 0 to 2 are handled; any other value would render no tab content below the
        // tabs.
        when (tab) {
            0 -> LivePacketsTab(model, onToggleVpn)
            1 -> FirewallDlpTab(model, onToggleVpn, onShareFile)
            2 -> SecurityAlertsTab(model)
        }
    }
}

/**
 * Shows a filter card, protocol chips, an optional empty-state prompt and up to 250 matching
 * packets, and opens a detail dialog with quick-block actions when a row is tapped.
 */
@Composable
private fun LivePacketsTab(model: MainViewModel, onToggleVpnRequest: () -> Unit) {
    val p = LocalHyperPalette.current
    // Packet buffer and both capture flags are collected here; the flags only decide whether the
    // empty-state prompt appears.
    val packets by model.repo.packets.collectAsState()
    val vpnRunning by model.repo.vpnRunning.collectAsState()
    val collectorRunning by model.repo.collectorRunning.collectAsState()

    // Filter key: "ALL", "RISK", or a protocol name compared against protocol.name, so the chip
    // strings must match the protocol enum names exactly.
    var proto by remember { mutableStateOf("ALL") }
    var query by remember { mutableStateOf("") }
    // Holds the tapped packet record; the dialog renders from this stored object, so it keeps
    // showing that packet even if the list changes underneath.
    var selectedPacket by remember { mutableStateOf<PacketRecord?>(null) }

    // Keyed on packets, proto and query, so the filter only reruns when one of those three
    // changes, not on every recomposition.
    val filtered = remember(packets, proto, query) {
        // The query is trimmed and lowercased once; host and L7 text are lowercased before
        // matching, while IPs are matched as stored.
        val q = query.trim().lowercase(Locale.ROOT)
        packets.filter {
            // RISK keeps any packet that was not ALLOWED or whose risk weight reaches MEDIUM; an
            // allowed packet with risk below MEDIUM is dropped, while a blocked one passes
            // whatever its risk.
            val pFilter = when (proto) {
                "ALL" -> true
                "RISK" -> it.action != PacketAction.ALLOWED || it.risk.weight >= RiskLevel.MEDIUM.weight
                else -> it.protocol.name == proto
            }
            // An empty query passes everything; otherwise a substring of either IP, host/SNI or L7
            // summary matches, but the port must match exactly, so "443" matches port 443 while
            // "44" only matches through the other fields.
            val qFilter = q.isEmpty() ||
                    it.srcIp.contains(q) ||
                    it.dstIp.contains(q) ||
                    it.hostOrSni.lowercase(Locale.ROOT).contains(q) ||
                    it.l7Summary.lowercase(Locale.ROOT).contains(q) ||
                    it.dstPort.toString() == q

            // A packet is listed only when it passes both the protocol filter and the text query.
            pFilter && qFilter
        }
    }

    // Bottom padding is larger than the other sides so the last cards can scroll above the lower
    // edge of the screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            // Inspection mode is collected inside this item, so a mode change recomposes this
            // card's content.
            val vpnMode by model.repo.vpnMode.collectAsState()
            HyperSurfaceCard(accent = HyperColors.HyperBlue) {
                Text("Lọc gói tin", style = MaterialTheme.typography.titleMedium, color = p.textPrimary)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("IP, cổng, nhãn L7, SNI/Domain...") },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = p.textPrimary,
                        unfocusedTextColor = p.textPrimary,
                        focusedContainerColor = p.surface,
                        unfocusedContainerColor = p.surface,
                        focusedLabelColor = HyperColors.HyperBlue,
                        unfocusedLabelColor = p.textMuted
                    )
                )
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Chế độ kiểm tra:", color = p.textMuted, fontSize = 12.sp)
                    Spacer(Modifier.width(8.dp))
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                        // Each chip is active when the repository's mode equals its value; tapping
                        // writes the new mode to the repository rather than to local state, so the
                        // highlight follows the next emission.
                        HyperChip("Mức 1: Metadata", vpnMode == VpnInspectionMode.METADATA, activeColor = HyperColors.HyperBlue) {
                            model.repo.setVpnMode(VpnInspectionMode.METADATA)
                        }
                        Spacer(Modifier.width(6.dp))
                        HyperChip("Mức 2: TLS MITM & Bóc tách CA", vpnMode == VpnInspectionMode.TLS_MITM, activeColor = HyperColors.HyperIndigo) {
                            model.repo.setVpnMode(VpnInspectionMode.TLS_MITM)
                        }
                    }
                }
            }
        }

        item {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Protocol chips set the local filter key; TCP, UDP and ICMP rely on those exact
                // enum names, and RISK uses the risk rule above.
                HyperChip("TẤT CẢ", proto == "ALL", Icons.Default.HomeWork) { proto = "ALL" }
                Spacer(Modifier.width(6.dp))
                HyperChip("TCP", proto == "TCP", Icons.Default.SwapVert) { proto = "TCP" }
                Spacer(Modifier.width(6.dp))
                HyperChip("UDP", proto == "UDP", Icons.Default.SwapVert) { proto = "UDP" }
                Spacer(Modifier.width(6.dp))
                HyperChip("ICMP", proto == "ICMP", Icons.Default.SwapVert) { proto = "ICMP" }
                Spacer(Modifier.width(6.dp))
                HyperChip("RỦI RO", proto == "RISK", Icons.Default.Warning, activeColor = HyperColors.HyperCrimson) { proto = "RISK" }
            }
        }

        // The prompt appears only when no capture is running and the buffer is empty; a non-empty
        // buffer whose packets are all filtered out shows no prompt, just an empty list.
        if (!vpnRunning && !collectorRunning && packets.isEmpty()) {
            item {
                HyperSurfaceCard {
                    Text(
                        "Chưa có gói tin nào được thu thập trong bộ đệm RAM. Vui lòng bật Hút gói tin DPI VPN phía trên để kích hoạt giám sát hệ thống thời gian thực.",
                        color = p.textSecondary,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Starting capture is delegated to the callback handed down from
                    // PacketDpiScreen; this tab never starts the VPN itself.
                    HyperButton(
                        text = "KÍCH HOẠT DPI",
                        icon = Icons.Default.PlayArrow,
                        isPrimary = true,
                        onClick = onToggleVpnRequest
                    )
                }
            }
        }

        // At most the first 250 filtered packets are composed; keys come from packet id, and
        // LazyColumn requires keys to be unique within the list.
        items(filtered.take(250), key = { it.id }) { item ->
            HyperSurfaceCard(
                accent = when (item.action) {
                    // Blocked packets get a red accent, rate-limited amber and alerted indigo; any
                    // other action, such as ALLOWED, gets no accent.
                    PacketAction.BLOCKED -> HyperColors.HyperCrimson
                    PacketAction.RATE_LIMITED -> HyperColors.HyperAmber
                    PacketAction.ALERTED -> HyperColors.HyperIndigo
                    else -> null
                },
                onClick = { selectedPacket = item }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                when (item.action) {
                                    // The protocol tile repeats the same action-to-colour mapping
                                    // at low alpha, with a blue tint for all other actions.
                                    PacketAction.BLOCKED -> HyperColors.HyperCrimson.copy(alpha = 0.12f)
                                    PacketAction.RATE_LIMITED -> HyperColors.HyperAmber.copy(alpha = 0.12f)
                                    PacketAction.ALERTED -> HyperColors.HyperIndigo.copy(alpha = 0.12f)
                                    else -> HyperColors.HyperBlue.copy(alpha = 0.10f)
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Protocol name is drawn in the full-strength colour matching the tile
                        // background chosen above.
                        Text(
                            text = item.protocol.name,
                            color = when (item.action) {
                                PacketAction.BLOCKED -> HyperColors.HyperCrimson
                                PacketAction.RATE_LIMITED -> HyperColors.HyperAmber
                                PacketAction.ALERTED -> HyperColors.HyperIndigo
                                else -> HyperColors.HyperBlue
                            },
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.Bold,
                            fontSize = 9.8.sp
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // Endpoint line in source-to-destination order, cut to one line with an
                        // ellipsis for long IPv6 addresses.
                        Text(
                            text = "${item.srcIp}:${item.srcPort} ➞ ${item.dstIp}:${item.dstPort}",
                            color = p.textPrimary,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium,
                            fontSize = 11.2.sp
                        )
                        // Second line combines L7 summary, byte size and direction enum name.
                        Text(
                            text = "${item.l7Summary} • kích thước ${item.sizeBytes} B • ${item.direction.name}",
                            color = p.textMuted,
                            fontSize = 10.2.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The host/SNI line is added only when the packet carries a non-blank host
                        // name.
                        if (item.hostOrSni.isNotBlank()) {
                            Text(
                                text = "SNI/Domain: ${item.hostOrSni}",
                                color = HyperColors.HyperBlue,
                                fontSize = 10.2.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // Risk badge sits at the row's end, outside the weighted column, so it keeps
                    // its size when text is long.
                    RiskBadge(risk = item.risk)
                }
            }
        }
    }

    // Detail dialog appears while a packet is selected; dismissing or pressing close clears the
    // selection, which removes it.
    selectedPacket?.let { pkt ->
        AlertDialog(
            onDismissRequest = { selectedPacket = null },
            confirmButton = {
                TextButton(onClick = { selectedPacket = null }) { Text("ĐÓNG") }
            },
            title = { Text("Phân tích Gói tin #${pkt.id} (${pkt.protocol.name})", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Source and destination share a monospaced font so their addresses line up.
                    Text("Nguồn: ${pkt.srcIp}:${pkt.srcPort}", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Text("Đích:  ${pkt.dstIp}:${pkt.dstPort}", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Text("Hướng: ${pkt.direction.name} • TTL: ${pkt.ttl} • Kích thước: ${pkt.sizeBytes}B", fontSize = 12.sp)
                    // Each optional field below is shown only when its string is non-blank, so
                    // packets without TCP flags, host, L7 data, threat reason or hex dump show
                    // shorter dialogs.
                    if (pkt.tcpFlags.isNotBlank()) {
                        Text("TCP Flags: ${pkt.tcpFlags}", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                    if (pkt.hostOrSni.isNotBlank()) {
                        Text("SNI / Host: ${pkt.hostOrSni}", color = HyperColors.HyperBlue, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (pkt.l7Summary.isNotBlank()) {
                        Text("L7 DPI: ${pkt.l7Summary}", fontSize = 12.sp)
                    }
                    if (pkt.threatReason.isNotBlank()) {
                        Text("Cảnh báo: ${pkt.threatReason}", color = HyperColors.HyperCrimson, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (pkt.hexPreview.isNotBlank()) {
                        // The hex preview is drawn in small monospaced text on a fixed dark
                        // surface regardless of the palette.
                        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF0C111B)) {
                            Text(
                                pkt.hexPreview,
                                color = Color(0xFF10B981),
                                fontFamily = FontFamily.Monospace,
                                fontSize = 8.5.sp,
                                modifier = Modifier.padding(8.dp)
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The block-IP chip is always offered; it adds a BLOCK_IP rule for the
                        // destination IP, posts a toast and closes the dialog.
                        AssistChip(
                            onClick = {
                                model.repo.addFirewallRule(RuleType.BLOCK_IP, pkt.dstIp, "Chặn từ Packet Inspector")
                                model.postToast("Đã chặn IP đích ${pkt.dstIp}")
                                selectedPacket = null
                            },
                            label = { Text("Chặn IP ${pkt.dstIp}") }
                        )
                        // Domain blocking is offered only when the packet has a host/SNI, which
                        // becomes the rule value.
                        if (pkt.hostOrSni.isNotBlank()) {
                            AssistChip(
                                onClick = {
                                    model.repo.addFirewallRule(RuleType.BLOCK_DOMAIN, pkt.hostOrSni, "Chặn SNI/Domain từ DPI")
                                    model.postToast("Đã chặn tên miền ${pkt.hostOrSni}")
                                    selectedPacket = null
                                },
                                label = { Text("Chặn SNI/Domain") }
                            )
                        }
                        // Port blocking is offered only for a destination port above zero; the
                        // port is stored as its decimal string.
                        if (pkt.dstPort > 0) {
                            AssistChip(
                                onClick = {
                                    model.repo.addFirewallRule(RuleType.BLOCK_PORT, pkt.dstPort.toString(), "Chặn cổng đích ${pkt.dstPort}")
                                    model.postToast("Đã chặn cổng ${pkt.dstPort}")
                                    selectedPacket = null
                                },
                                label = { Text("Chặn cổng ${pkt.dstPort}") }
                            )
                        }
                    }
                }
            }
        )
    }
}

/**
 * Combines the TLS inspection card with CA sharing, DLP threshold chips and PCAP recording, the
 * firewall rule list with an add dialog, and per-IP DLP traffic statistics.
 */
@Composable
private fun FirewallDlpTab(model: MainViewModel, onToggleVpnRequest: () -> Unit, onShareFile: (String) -> Unit) {
    val p = LocalHyperPalette.current
    val rules by model.repo.rules.collectAsState()
    val dlpStats by model.repo.dlpStats.collectAsState()
    val dlpThreshold by model.repo.dlpThresholdMb.collectAsState()
    val vpnRunning by model.repo.vpnRunning.collectAsState()
    val vpnMode by model.repo.vpnMode.collectAsState()
    val pcapRecording by model.repo.pcapRecording.collectAsState()
    // A null last capture path becomes an empty string so the export box can test it with
    // isNotBlank.
    val lastPcapPath = model.repo.lastPcapPath.collectAsState().value ?: ""

    // Controls the add-rule dialog; clearing it removes the dialog and, with it, the dialog's
    // remembered field values.
    var showAdd by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            // Context taken inside this item is used both for sharing the CA certificate and for
            // the directory argument of the PCAP switch.
            val context = LocalContext.current
            HyperSurfaceCard(accent = HyperColors.HyperIndigo) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Lock, contentDescription = null, tint = HyperColors.HyperIndigo, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Man-In-The-Middle TLS & Động Trust Store CA", fontWeight = FontWeight.Bold, color = p.textPrimary, fontSize = 13.5.sp)
                        Text("Kích hoạt Root CA ảo để đọc tiêu đề HTTP POST, body JSON và chặn HTTPS theo chế độ Man-In-The-Middle toàn TCP.", color = p.textSecondary, fontSize = 10.2.sp)
                        if (vpnRunning) {
                            Text("Chế độ kiểm tra: ${vpnMode.name}", color = p.textMuted, fontSize = 10.2.sp)
                        }
                    }
                    // The CA sharing button appears only while the VPN runs; otherwise the same
                    // slot offers the button that starts capture.
                    if (vpnRunning) {
                        HyperButton("CÀI ĐẶT CA TRUST", Icons.Default.Share, true) {
                            model.shareCaCertificate(context)
                        }
                    } else {
                        HyperButton(
                            text = "KÍCH HOẠT DPI",
                            icon = Icons.Default.PlayArrow,
                            isPrimary = true,
                            onClick = onToggleVpnRequest
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("DLP & Ghi gói tin (PCAP)", fontWeight = FontWeight.Bold, color = p.textPrimary, fontSize = 13.5.sp)
                Spacer(Modifier.height(8.dp))
                // Threshold chips offer fixed values from 50 to 1000; each tap stores the chosen
                // value in the repository.
                Text("Ngưỡng cảnh báo lưu lượng (Mbps/cấp tốc):", color = p.textMuted, fontSize = 10.2.sp)
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    // A chip is active only on exact equality, so a stored 250 highlights "250 MB"
                    // while a stored value not in this list highlights none.
                    listOf(50, 100, 250, 500, 1000).forEach { mb ->
                        HyperChip(
                            text = "$mb MB",
                            active = dlpThreshold == mb,
                            activeColor = HyperColors.HyperAmber
                        ) {
                            model.repo.setDlpThresholdMb(mb)
                        }
                        Spacer(Modifier.width(6.dp))
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Ghi gói tin (Ghi PCAP)", color = p.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                        Text("Khi bật, toàn bộ stream được lưu dạng raw packets vào bộ nhớ đệm và nén thành PCAP khi dừng.", color = p.textMuted, fontSize = 9.8.sp)
                    }
                    // The service writes captures under filesDir/exports, the folder the
                    // FileProvider shares; the directory passed here is not used.
                    Switch(
                        checked = pcapRecording,
                        onCheckedChange = { enabled ->
                            model.togglePcapRecording(
                                enabled,
                                context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath
                            )
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = HyperColors.HyperAmber,
                            checkedTrackColor = HyperColors.HyperAmber.copy(alpha = 0.35f),
                            checkedBorderColor = HyperColors.HyperAmber,
                            uncheckedThumbColor = p.textMuted,
                            uncheckedTrackColor = p.surfaceSubtle,
                            uncheckedBorderColor = p.border
                        )
                    )
                }

                // The export box appears only once a capture file path exists and recording has
                // stopped.
                if (lastPcapPath.isNotBlank() && !pcapRecording) {
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth().background(HyperColors.HyperBlue.copy(alpha = 0.10f), RoundedCornerShape(10.dp)).border(1.dp, HyperColors.HyperBlue.copy(alpha = 0.25f), RoundedCornerShape(10.dp)).padding(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Tệp cuối cùng đã nén:", color = HyperColors.HyperBlue, fontWeight = FontWeight.Bold, fontSize = 10.2.sp)
                                Text(lastPcapPath, color = p.textSecondary, fontSize = 8.8.sp, fontFamily = FontFamily.Monospace)
                            }
                            // The stored path string is handed unchanged to the share callback
                            // from the parent.
                            HyperButton("XUẤT FILE", Icons.Default.Share, true) {
                                onShareFile(lastPcapPath)
                            }
                        }
                    }
                }
            }
        }

        item {
            HyperSurfaceCard(accent = HyperColors.HyperCrimson) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Shield, contentDescription = null, tint = HyperColors.HyperCrimson, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Quy tắc Firewall IP/Cổng/Domain (${rules.size})", fontWeight = FontWeight.Bold, color = p.textPrimary, fontSize = 13.5.sp)
                        Text("Có hiệu lực lập tức. Sử dụng quy tắc TLS SNI/Host khi đang hút gói tin L7 có thể khóa HTTPS động.", color = p.textSecondary, fontSize = 10.2.sp)
                    }
                    // The add button only opens the dialog; the rule is created from the dialog's
                    // confirm button.
                    HyperButton("THÊM QUY TẮC", Icons.Default.Add, false) { showAdd = true }
                }
            }
        }

        // Rules are keyed by id, which must be unique; a disabled rule gets the muted accent
        // instead of red.
        items(rules, key = { it.id }) { rule ->
            HyperSurfaceCard(accent = if (rule.enabled) HyperColors.HyperCrimson else p.textMuted) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(HyperColors.HyperCrimson.copy(alpha = 0.14f))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text(rule.type.name, color = HyperColors.HyperCrimson, fontWeight = FontWeight.Bold, fontSize = 9.2.sp)
                            }
                            Spacer(Modifier.width(6.dp))
                            Text(rule.value, fontWeight = FontWeight.Bold, color = p.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                        }
                        Text(rule.description, color = p.textSecondary, fontSize = 10.2.sp, modifier = Modifier.padding(top = 2.dp))
                    }
                    // The switch ignores the new checked value and asks the repository to toggle
                    // by id, so the shown state depends on the repository flipping it and
                    // emitting.
                    Switch(
                        checked = rule.enabled,
                        onCheckedChange = { model.repo.toggleFirewallRule(rule.id) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = HyperColors.HyperCrimson,
                            checkedTrackColor = HyperColors.HyperCrimson.copy(alpha = 0.35f),
                            checkedBorderColor = HyperColors.HyperCrimson,
                            uncheckedThumbColor = p.textMuted,
                            uncheckedTrackColor = p.surfaceSubtle,
                            uncheckedBorderColor = p.border
                        )
                    )
                    // Deletion happens immediately on tap by rule id, with no confirmation step.
                    IconButton(onClick = { model.repo.deleteFirewallRule(rule.id) }) {
                        Icon(Icons.Default.Delete, contentDescription = null, tint = HyperColors.HyperCrimson, modifier = Modifier.size(17.dp))
                    }
                }
            }
        }

        item {
            Text(
                "Tỷ lệ thống kê DLP",
                color = p.textMuted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp)
            )
        }

        // With no DLP statistics a placeholder card is shown instead of rows.
        if (dlpStats.isEmpty()) {
            item {
                HyperSurfaceCard {
                    Text("Chưa có dữ liệu DLP. Dữ liệu sẽ xuất hiện sau khi VpnService hút lưu lượng mạng.", color = p.textMuted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            // Only the first 20 statistics are shown, keyed by IP, so each IP must appear once in
            // the list for the keys to stay unique.
            items(dlpStats.take(20), key = { it.ip }) { stat ->
                HyperSurfaceCard(accent = if (stat.flaggedExfil) HyperColors.HyperCrimson else null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(HyperColors.HyperBlue.copy(alpha = 0.12f)),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "${stat.packetCount}",
                                color = HyperColors.HyperBlue,
                                fontWeight = FontWeight.Black,
                                fontSize = 12.sp
                            )
                            Text("Gói", color = p.textMuted, fontSize = 8.sp)
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(stat.ip, fontWeight = FontWeight.Bold, color = p.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 11.3.sp)
                            // Outgoing bytes are divided by 1048576 and printed with two decimals
                            // in US locale, so 5242880 bytes reads "5.00 MB" with a dot separator.
                            Text(
                                text = "Lưu lượng ra: ${String.format(Locale.US, "%.2f", stat.bytesOut / (1024.0 * 1024.0))} MB",
                                color = if (stat.flaggedExfil) HyperColors.HyperCrimson else p.textSecondary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 9.5.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog and its fields exist only while showAdd is true.
    if (showAdd) {
        // Dialog fields are reset every time the dialog is opened
        var newType by remember { mutableStateOf(RuleType.BLOCK_DOMAIN) }
        var newValue by remember { mutableStateOf("") }
        var newDescription by remember { mutableStateOf("") }

        AlertDialog(
            onDismissRequest = { showAdd = false },
            title = { Text("Thêm Quy Tắc DPI / DLP") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // One filter chip per RuleType entry; the selected one sets the type
                        // passed to addFirewallRule.
                        RuleType.entries.forEach { t ->
                            FilterChip(
                                selected = newType == t,
                                onClick = { newType = t },
                                label = { Text(t.name) }
                            )
                        }
                    }
                    // The value field's label includes the selected type's name, so it updates
                    // when another chip is picked.
                    OutlinedTextField(
                        value = newValue,
                        onValueChange = { newValue = it },
                        label = { Text("${newType.name}: TÊN MIỀN / HOST / IP (ví dụ: tiktok.com)") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = newDescription,
                        onValueChange = { newDescription = it },
                        label = { Text("Ghi chú nguyên nhân chặn") },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (newValue.isNotBlank()) {
                        // Adds the rule with the value as typed, untrimmed, and closes the dialog;
                        // a blank value leaves the dialog open with nothing added.
                        model.repo.addFirewallRule(newType, newValue, newDescription)
                        showAdd = false
                    }
                }) {
                    Text("THÊM QUY TẮC CHẶN")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAdd = false }) { Text("HỦY") }
            }
        )
    }
}

/**
 * Lists IDS alerts with a pending-count header, an action row and one card per alert showing
 * category, severity, title, detail and time.
 */
@Composable
private fun SecurityAlertsTab(model: MainViewModel) {
    val p = LocalHyperPalette.current
    val alerts by model.repo.alerts.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            // Pending count is recomputed from the alerts flow inside this item, counting entries
            // not yet acknowledged.
            val pending = model.repo.alerts.collectAsState().value.count { !it.acknowledged }
            HyperSurfaceCard(accent = HyperColors.HyperAmber) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Security, contentDescription = null, tint = HyperColors.HyperAmber, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Cảnh Báo Bảo Mật IDS Mới Nhất ($pending)", fontWeight = FontWeight.Bold, color = p.textPrimary, fontSize = 13.5.sp)
                        Text("Các mối đe dọa như quét port, đổi protocol, và giả mạo DNS MITM được liệt kê tại đây ngay lập tức.", color = p.textSecondary, fontSize = 10.2.sp)
                    }
                }
            }
        }

        // SecurityAlertsActionRow returns a function that is invoked at once with this item scope
        // as its argument.
        item { SecurityAlertsActionRow(model)(this) }

        // With no alerts a reassurance card is shown; the header and action row still appear above
        // it.
        if (alerts.isEmpty()) {
            item {
                HyperSurfaceCard {
                    Text("Đang giám sát và bảo vệ. Không có cảnh báo bất thường nào được ghi nhận.", color = HyperColors.HyperEmerald, fontSize = 11.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            // Alerts are keyed by id, which must be unique in the list.
            items(alerts, key = { it.id }) { alert ->
                HyperSurfaceCard(
                    accent = when (alert.severity) {
                        // Critical alerts get a red accent and high ones amber; all other
                        // severities get none.
                        AlertSeverity.CRITICAL -> HyperColors.HyperCrimson
                        AlertSeverity.HIGH -> HyperColors.HyperAmber
                        else -> null
                    }
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Unacknowledged alerts show a red-tinted tile with a warning icon;
                        // acknowledged ones switch to the elevated surface and a green check.
                        Box(
                            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(if (alert.acknowledged) p.surfaceElevated else HyperColors.HyperCrimson.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = if (alert.acknowledged) Icons.Default.CheckCircle else Icons.Default.Warning,
                                contentDescription = null,
                                tint = if (alert.acknowledged) HyperColors.HyperEmerald else HyperColors.HyperCrimson,
                                modifier = Modifier.size(17.dp)
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(HyperColors.HyperAmber.copy(alpha = 0.14f)).padding(horizontal = 6.dp, vertical = 1.5.dp)
                                ) {
                                    Text(alert.category.name, color = HyperColors.HyperAmber, fontWeight = FontWeight.Bold, fontSize = 9.2.sp, maxLines = 1)
                                }
                                Spacer(Modifier.width(6.dp))
                                // The badge uses the severity's localized label and the colour
                                // from severityColor.
                                HyperBadge(alert.severity.labelVi, severityColor(alert.severity))
                            }
                            Text(alert.title, color = p.textPrimary, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                            Text(alert.detail, color = p.textSecondary, fontSize = 10.2.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // Timestamp is shown as hours, minutes and seconds then day and month,
                            // without the year, in the device's default time zone.
                            Text(SimpleDateFormat("HH:mm:ss, dd-MM", Locale.US).format(Date(alert.timestampMs)), color = p.textMuted, fontSize = 8.8.sp, modifier = Modifier.padding(top = 2.dp))
                        }
                    }
                }
            }
        }
    }
}
