package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.MainNavTab
import com.pririnix.sentinel.ui.theme.LocalHyperPalette
import java.io.File

@Composable
fun DashboardScreen(
    vm: MainViewModel,
    onToggleVpnRequest: () -> Unit,
    onShareFile: (String) -> Unit,
    onNavigateTab: (MainNavTab) -> Unit,
    onSelectDevice: (String) -> Unit,
    onInstallApk: (File) -> Unit,
) {
    val p = LocalHyperPalette.current
    val clipboard = LocalClipboardManager.current
    // Read once while this screen stays in composition, not on every recomposition. Setting it to
    // null only hides the card until the screen is composed again, when the report is read anew.
    var crashReport by remember { mutableStateOf(SentinelApplication.instance.readLastCrashReport()) }

    // OTA 更新状态
    val otaUpdateInfo by vm.otaUpdateInfo.collectAsState()
    val otaBusy by vm.otaBusy.collectAsState()
    val otaDownloadProgress by vm.otaDownloadProgress.collectAsState()

    val network by vm.repo.localNetwork.collectAsState()
    val wan by vm.repo.wanTelemetry.collectAsState()
    val devices by vm.repo.devices.collectAsState()
    val wifi by vm.repo.wifiScan.collectAsState()
    val sites by vm.repo.sites.collectAsState()
    val activeSiteId by vm.repo.activeSiteId.collectAsState()
    val aiConfig by vm.repo.aiConfig.collectAsState()
    val alerts by vm.repo.alerts.collectAsState()
    val correlation by vm.repo.correlationReport.collectAsState()
    val watchdogRunning by vm.repo.watchdogRunning.collectAsState()
    val vpsConfig by vm.repo.vpsConfig.collectAsState()
    val vpnRunning by vm.repo.vpnRunning.collectAsState()
    val vpnMode by vm.repo.vpnMode.collectAsState()
    val collectorRunning by vm.repo.collectorRunning.collectAsState()
    val collectorStats by vm.repo.collectorStats.collectAsState()
    val pcapRecording by vm.repo.pcapRecording.collectAsState()
    val lastPcapPath by vm.repo.lastPcapPath.collectAsState()
    val trafficHistory by vm.repo.trafficHistory.collectAsState()
    val totalPacketsInspected by vm.repo.totalPacketsInspected.collectAsState()
    val totalPacketsBlocked by vm.repo.totalPacketsBlocked.collectAsState()
    val totalBytesOut by vm.repo.totalBytesOut.collectAsState()
    val totalBytesIn by vm.repo.totalBytesIn.collectAsState()
    val isScanningLan by vm.isScanningLan.collectAsState()
    val scanProgress by vm.scanProgress.collectAsState()
    val scanStatus by vm.scanStatus.collectAsState()

    // Shows the lower of the two scores; for example, repo score 80 and correlation health 65 show
    // 65. computeSecurityScore takes no arguments, so the keys list the collected states that
    // trigger a recompute. A new input to that score needs its own key here, or the shown value
    // stays stale.
    val score = remember(devices, alerts, vpnRunning, wifi, correlation) { 
        minOf(vm.repo.computeSecurityScore(), correlation.healthScore) 
    }
    // Null when no site has the active id, including when the site list is empty.
    val profile = remember(sites, activeSiteId) { sites.find { it.id == activeSiteId } }

    val onlineDevices = devices.count { it.isOnline }
    // Only online devices count here. Camera, router and high-risk counts below also include
    // offline devices.
    val untrustedDevices = devices.count { it.isOnline && !it.isTrusted }
    val cameraCount = devices.count { it.category == DeviceCategory.CAMERA_NVR }
    val routerModemCount = devices.count { it.category in setOf(DeviceCategory.ROUTER, DeviceCategory.MODEM, DeviceCategory.SWITCH_AP) }
    val highRiskDevices = devices.count { it.riskLevel == RiskLevel.HIGH || it.riskLevel == RiskLevel.CRITICAL }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 104.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 崩溃报告卡片
        crashReport?.let { report ->
            item {
                // Dismissing only clears the local state above.
                CrashReportCard(
                    report = report,
                    p = p,
                    clipboard = clipboard,
                    model = vm,
                    crashReport = { crashReport = null },
                )
            }
        }

        // OTA 更新卡片
        otaUpdateInfo?.let { update ->
            item {
                OtaUpdateCard(
                    update = update,
                    p = p,
                    model = vm,
                    otaBusy = otaBusy,
                    otaDownloadProgress = otaDownloadProgress,
                    onInstallApk = onInstallApk,
                )
            }
        }

        // 健康状态 header
        item {
            // totalDevices receives the online count, not the size of the device list.
            HealthHeader(
                score = score,
                p = p,
                network = network,
                totalDevices = onlineDevices,
                profile = profile,
                untrustedDevices = untrustedDevices,
                highRiskDevices = highRiskDevices,
                wifi = wifi,
            )
        }

        // 快速操作
        item {
            QuickActions(
                vpnRunning = vpnRunning,
                vpnMode = vpnMode,
                collectorRunning = collectorRunning,
                isScanningLan = isScanningLan,
                scanProgress = scanProgress,
                devices = devices,
                pcapRecording = pcapRecording,
                vpsConfig = vpsConfig,
                watchdogRunning = watchdogRunning,
                model = vm,
                onToggleVpnRequest = onToggleVpnRequest,
                onNavigateTab = onNavigateTab,
            )
        }

        // 统计行
        item {
            StatsRow(
                network = network,
                devices = devices,
                wan = wan,
                onSelectDevice = onSelectDevice,
            )
        }

        // 关联分析发现
        if (correlation.findings.isNotEmpty()) {
            // Findings appear only when the correlation report has at least one.
            item {
                FindingsCard(correlation = correlation, p = p)
            }
        }

        // 扫描进度卡片
        if (isScanningLan) {
            // Progress appears only during a LAN scan and drops out of the list when it ends.
            item {
                ScanProgressCard(
                    p = p,
                    scanProgress = scanProgress,
                    scanStatus = scanStatus,
                )
            }
        }

        // 最新 PCAP 捕获
        val pcapPath = lastPcapPath
        // lastPcapPath is a delegated property, so it cannot be smart-cast; this local copy lets
        // the null check carry into the lambda. The card stays hidden while a new capture is
        // recording.
        if (pcapPath != null && !pcapRecording) {
            item {
                PcapCard(
                    pcapPath = pcapPath,
                    p = p,
                    onShareFile = onShareFile,
                )
            }
        }

        // 流量采样 + 拦截统计
        item {
            TrafficSection(
                vpnMode = vpnMode,
                p = p,
                collectorRunning = collectorRunning,
                collectorStats = collectorStats,
                trafficHistory = trafficHistory,
                totalPacketsInspected = totalPacketsInspected,
                totalPacketsBlocked = totalPacketsBlocked,
                totalBytesOut = totalBytesOut,
                totalBytesIn = totalBytesIn,
                model = vm,
            )
        }

        // 设备概览摘要
        item {
            DeviceSummary(
                devices = devices,
                cameraCount = cameraCount,
                routerModemCount = routerModemCount,
                wan = wan,
                p = p,
                onNavigateTab = onNavigateTab,
            )
        }

        // AI 助手卡片
        item {
            AiCard(aiConfig = aiConfig, p = p, onNavigateTab = onNavigateTab)
        }

        // 最新告警
        item {
            AlertsHeader(alerts = alerts, onNavigateTab = onNavigateTab)
        }

        // A placeholder row keeps the alerts section from ending at a bare header.
        if (alerts.isEmpty()) {
            item {
                NoAlertsCard(p = p)
            }
        } else {
            // Only the first five alerts in list order are shown. Keys are alert ids, so ids must
            // be unique within the list, or LazyColumn throws on the duplicate key.
            items(alerts.take(5), key = { it.id }) { alert ->
                AlertRow(alert, p)
            }
        }
    }
}

@Composable
private fun MetricMini(label: String, value: String, valueColor: Color) {
    // Reads the palette itself, so callers pass only the value colour.
    val p = LocalHyperPalette.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = p.textMuted, fontSize = 10.5.sp)
        Text(value, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
