/*
 * Builds the main dashboard as one lazily scrolled column of cards, drawn from many flows on the
 * view model and its repository. Each flow is collected as Compose state, so any emission
 * recomposes the screen and reruns the device counts below it. The cards come in a fixed order,
 * and several appear only when their data is present: a crash report, an OTA update, correlation
 * findings, a running LAN scan, or a finished capture. Item composables receive the palette
 * explicitly and most values wrapped in rememberUpdatedState, while user actions go back out
 * through the caller's callbacks. The private helpers at the end render the findings, the PCAP,
 * the AI and the alert-header cards.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.model.CorrelationReport
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.SecurityAlert
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.HyperSectionTitle
import com.pririnix.sentinel.ui.components.MainNavTab
import com.pririnix.sentinel.ui.components.severityColor
import com.pririnix.sentinel.ui.theme.HyperPalette
import com.pririnix.sentinel.ui.theme.LocalHyperPalette
import java.io.File

/**
 * The screen changes no navigation or files itself: VPN toggling, sharing a path, switching tabs,
 * opening a device by its id string and installing a downloaded APK are all delegated to the
 * caller's lambdas.
 */
@Composable
fun DashboardScreen(
    model: MainViewModel,
    onToggleVpn: () -> Unit,
    onShareFile: (String) -> Unit,
    onSelectTab: (MainNavTab) -> Unit,
    onSelectDevice: (String) -> Unit,
    onInstallApk: (File) -> Unit,
) {
    // Read once here and handed to each child as a parameter, so the cards share one palette
    // instance per composition.
    val p = LocalHyperPalette.current
    // Passed only to the crash card; no other card on this screen receives the clipboard.
    val clipboard = LocalClipboardManager.current
    // Read once while this screen stays in composition, not on every recomposition. Setting it to
    // null hides the card; the card's dismiss also deletes the stored report.
    val crashReportState = remember { mutableStateOf(SentinelApplication.instance.readLastCrashReport()) }
    // Reading through the delegate makes the list recompose when the card writes null into
    // crashReportState, which removes the crash item.
    val crashReport by crashReportState

    // OTA update state
    val otaUpdateInfo by model.otaUpdateInfo.collectAsState()
    val otaBusy by model.otaBusy.collectAsState()
    val otaDownloadProgress by model.otaDownloadProgress.collectAsState()

    // Each collectAsState subscribes for as long as the screen is composed and starts from the
    // flow's current value, so the first frame already has data.
    val network by model.repo.localNetwork.collectAsState()
    val wan by model.repo.wanTelemetry.collectAsState()
    val devices by model.repo.devices.collectAsState()
    val wifi by model.repo.wifiScan.collectAsState()
    val sites by model.repo.sites.collectAsState()
    val activeSiteId by model.repo.activeSiteId.collectAsState()
    val aiConfig by model.repo.aiConfig.collectAsState()
    val alerts by model.repo.alerts.collectAsState()
    val correlation by model.repo.correlationReport.collectAsState()
    val watchdogRunning by model.repo.watchdogRunning.collectAsState()
    val vpsConfig by model.repo.vpsConfig.collectAsState()
    val vpnRunning by model.repo.vpnRunning.collectAsState()
    val vpnMode by model.repo.vpnMode.collectAsState()
    val collectorRunning by model.repo.collectorRunning.collectAsState()
    val collectorStats by model.repo.collectorStats.collectAsState()
    val pcapRecording by model.repo.pcapRecording.collectAsState()
    val lastPcapPath by model.repo.lastPcapPath.collectAsState()
    val trafficHistory by model.repo.trafficHistory.collectAsState()
    val totalPacketsInspected by model.repo.totalPacketsInspected.collectAsState()
    val totalPacketsBlocked by model.repo.totalPacketsBlocked.collectAsState()
    val totalBytesOut by model.repo.totalBytesOut.collectAsState()
    val totalBytesIn by model.repo.totalBytesIn.collectAsState()
    val isScanningLan by model.isScanningLan.collectAsState()
    val scanProgress by model.scanProgress.collectAsState()
    val scanStatus by model.scanStatus.collectAsState()

    // Keeps the lower of the repository's own score and the correlation health score, so either
    // source can pull the header down; for example 82 and 65 give 65. The repository score is
    // recomputed only when one of the five keys changes.
    val score = remember(devices, alerts, vpnRunning, wifi, correlation) { 
        minOf(model.repo.computeSecurityScore(), correlation.healthScore) 
    }
    // Null when no site's id equals activeSiteId; the header card receives that null as its active
    // site.
    val profile = remember(sites, activeSiteId) { sites.find { it.id == activeSiteId } }

    // These counts are recomputed on every recomposition, not remembered, so they always match the
    // current devices list.
    val onlineDevices = devices.count { it.isOnline }
    // Only online devices count as untrusted here; 3 online untrusted plus 2 offline untrusted
    // devices give 3.
    val untrustedDevices = devices.count { it.isOnline && !it.isTrusted }
    val cameraCount = devices.count { it.category == DeviceCategory.CAMERA_NVR }
    // Infrastructure means routers, modems and switch or access-point devices, whether online or
    // not.
    val routerModemCount = devices.count { it.category in setOf(DeviceCategory.ROUTER, DeviceCategory.MODEM, DeviceCategory.SWITCH_AP) }
    // Both HIGH and CRITICAL devices count as risky; lower levels are ignored.
    val highRiskDevices = devices.count { it.riskLevel == RiskLevel.HIGH || it.riskLevel == RiskLevel.CRITICAL }

    // The large bottom padding leaves 104 dp of empty space after the last item so it can be
    // scrolled clear of anything drawn over the list's lower edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Crash report card
        crashReport?.let { report ->
            item {
                // CrashLogCardItem builds a value that is then invoked with this item scope. It
                // also receives the state holder itself, not just the text, so the card can clear
                // it.
                CrashLogCardItem(
                    crashText = report,
                    palette = p,
                    clipboard = clipboard,
                    vm = model,
                    lastCrashLogState = crashReportState,
                )(this)
            }
        }

        // OTA update card
        otaUpdateInfo?.let { update ->
            item {
                // Busy and progress are passed as State objects so the card reads their latest
                // values when it recomposes.
                DashboardOtaItem(
                    upd = update,
                    p = p,
                    vm = model,
                    otaBusy = rememberUpdatedState(otaBusy),
                    otaProgress = rememberUpdatedState(otaDownloadProgress),
                    onInstallApk = onInstallApk,
                )
            }
        }

        // Health status header
        item {
            // rememberUpdatedState inside an item keeps one State per item and overwrites its
            // value on each recomposition of that item.
            DashboardSecurityItem(
                securityScore = score,
                p = p,
                localNet = rememberUpdatedState(network),
                onlineCount = onlineDevices,
                activeSite = profile,
                rogueCount = untrustedDevices,
                riskyCount = highRiskDevices,
                wifiScan = rememberUpdatedState(wifi),
            )
        }

        // Quick actions
        item {
            // Content is called with the DashboardControlsItem instance as its receiver; the VPN
            // button goes through onToggleVpnRequest rather than calling the view model directly.
            with(DashboardControlsItem(
                vpnRunning = rememberUpdatedState(vpnRunning),
                vpnMode = rememberUpdatedState(vpnMode),
                collectorRunning = rememberUpdatedState(collectorRunning),
                isScanning = rememberUpdatedState(isScanningLan),
                scanProgress = rememberUpdatedState(scanProgress),
                devices = rememberUpdatedState(devices),
                pcapRecording = rememberUpdatedState(pcapRecording),
                vpsConfig = rememberUpdatedState(vpsConfig),
                watchdogRunning = rememberUpdatedState(watchdogRunning),
                vm = model,
                onToggleVpnRequest = onToggleVpn,
                onNavigateTab = onSelectTab,
            )) { Content() }
        }

        // Topology map
        item {
            // Device taps in the topology reach the caller through onSelectDevice.
            DashboardTopologyItem(
                localNet = rememberUpdatedState(network),
                devices = rememberUpdatedState(devices),
                wan = rememberUpdatedState(wan),
                onSelectDevice = onSelectDevice,
            )
        }

        // Correlation findings
        if (correlation.findings.isNotEmpty()) {
            // Added only when the report has at least one finding, so an empty report leaves no
            // blank card.
            item {
                FindingsCard(correlation = correlation, p = p)
            }
        }

        // Scan progress card
        if (isScanningLan) {
            // Shown only while a LAN scan runs; the item disappears when isScanningLan turns
            // false.
            item {
                LanAssetsScanItem(
                    palette = p,
                    scanProgress = rememberUpdatedState(scanProgress),
                    scanStatus = rememberUpdatedState(scanStatus),
                )(this)
            }
        }

        // Latest PCAP capture
        val pcapPath = lastPcapPath
        // Copied into a local val so the null check smart-casts, which a delegated property cannot
        // do. The card is hidden while a new capture is recording.
        if (pcapPath != null && !pcapRecording) {
            item {
                PcapCard(
                    pcapPath = pcapPath,
                    p = p,
                    onShareFile = onShareFile,
                )
            }
        }

        // Traffic samples + block statistics
        item {
            // Receives every traffic counter as State, so one item shows both the collector and
            // the packet totals.
            DashboardItemCard(
                vpnMode = rememberUpdatedState(vpnMode),
                palette = p,
                collectorRunning = rememberUpdatedState(collectorRunning),
                collectorStats = rememberUpdatedState(collectorStats),
                trafficHistory = rememberUpdatedState(trafficHistory),
                totalPackets = rememberUpdatedState(totalPacketsInspected),
                blockedPackets = rememberUpdatedState(totalPacketsBlocked),
                bytesOut = rememberUpdatedState(totalBytesOut),
                bytesIn = rememberUpdatedState(totalBytesIn),
                vm = model,
            )
        }

        // Device overview summary
        item {
            // Like the crash card, this builds a value and invokes it with the current item scope.
            DashboardNavRowItem(
                devices = rememberUpdatedState(devices),
                cameraCount = cameraCount,
                infraCount = routerModemCount,
                wan = rememberUpdatedState(wan),
                palette = p,
                onNavigateTab = onSelectTab,
            )(this)
        }

        // AI assistant card
        item {
            // The whole AI card acts as a shortcut to the AI tab.
            AiCard(aiConfig = aiConfig, p = p, onNavigateTab = onSelectTab)
        }

        // Latest alerts
        item {
            // The header is always shown, even when the list below it is empty.
            AlertsHeader(alerts = alerts, onNavigateTab = onSelectTab)
        }

        // With no alerts, a single placeholder card replaces the alert list.
        if (alerts.isEmpty()) {
            item {
                with(SecurityAlertsEmptyCard(palette = p)) { invoke() }
            }
        } else {
            // Shows at most the first five alerts in the repository's order. LazyColumn requires
            // keys to be unique, so two alerts with the same id would make it throw.
            items(alerts.take(5), key = { it.id }) { alert ->
                SecurityAlertItem(alert, p)
            }
        }
    }
}

/**
 * A compact label-over-value pair, with the value in bold monospace and the caller choosing its
 * colour.
 */
@Composable
internal fun MetricMini(label: String, value: String, valueColor: Color) {
    val p = LocalHyperPalette.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = p.textMuted, fontSize = 10.5.sp)
        Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

/** Findings of the correlation report: its threat level, then each finding with severity, detail and advice. */
@Composable
private fun FindingsCard(correlation: CorrelationReport, p: HyperPalette) {
    // The heading shows the report's threat-level label before any findings.
    HyperCard(padding = 14.dp) {
        Text("Phân tích tương quan: ${correlation.threatLevelLabel}", color = p.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The 8 dp spacer comes before each finding, including the first, so it also separates the
        // heading from the list.
        correlation.findings.forEach { f ->
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The badge colour comes from severityColor, keyed on the same severity whose
                // label is shown.
                HyperBadge(f.severity.labelVi, severityColor(f.severity))
                Text(f.title, color = p.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(f.detail, color = p.textSecondary, fontSize = 12.sp)
            // The recommendation line is skipped when the text is blank or only whitespace.
            if (f.recommendedAction.isNotBlank()) {
                Text("Khuyến nghị: ${f.recommendedAction}", color = p.textMuted, fontSize = 11.5.sp)
            }
        }
    }
}

/** The last finished capture, with a button that hands its path to onShareFile. */
@Composable
private fun PcapCard(pcapPath: String, p: HyperPalette, onShareFile: (String) -> Unit) {
    HyperCard(padding = 14.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("File PCAP mới nhất", color = p.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Only the last path segment is shown, so "/storage/caps/run1.pcap" displays as
                // "run1.pcap". Long names are cut to one line with an ellipsis.
                Text(File(pcapPath).name, color = p.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Sharing passes the full path string, not the displayed file name.
            Button(onClick = { onShareFile(pcapPath) }, shape = RoundedCornerShape(14.dp)) { Text("Chia sẻ") }
        }
    }
}

/** AI provider status; a tap opens the AI SOC tab. */
@Composable
private fun AiCard(aiConfig: AiProviderConfig, p: HyperPalette, onNavigateTab: (MainNavTab) -> Unit) {
    // The click handler is on the whole card, not on a button inside it.
    HyperCard(onClick = { onNavigateTab(MainNavTab.AI_SOC) }) {
        Text("AI SOC Advisor", color = p.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // When configured, the text joins the model and the last test status; a blank model shows
        // as "—", giving for example "Model: — • OK".
        Text(
            if (aiConfig.isConfigured) "Model: ${aiConfig.selectedModel.ifBlank { "—" }} • ${aiConfig.lastTestStatus}"
            else "Chưa cấu hình nhà cung cấp AI — chạm để thiết lập",
            color = p.textSecondary,
            fontSize = 12.sp,
        )
    }
}

/** Section title with the unread count; its trailing link opens the Packets tab, where the IDS list is. */
@Composable
private fun AlertsHeader(alerts: List<SecurityAlert>, onNavigateTab: (MainNavTab) -> Unit) {
    // The unread count covers every alert in the list, not only the five shown, and counts those
    // with acknowledged false; for example 7 alerts with 4 acknowledged show 3.
    HyperSectionTitle(
        title = "Cảnh báo mới nhất (${alerts.count { !it.acknowledged }} chưa đọc)",
        trailing = "Xem tất cả",
        onTrailingClick = { onNavigateTab(MainNavTab.PACKETS) },
    )
}
