/*
 * Builds the dashboard's control panel as three rows of two equal-width toggle tiles. Each tile
 * takes its active flag and subtitle from a Compose State passed into the constructor. Reading
 * those `.value`s inside the composable makes the tiles recompose when the states change. A tap
 * goes either to a MainViewModel action or to a callback from the host. The class keeps no state
 * of its own.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Radar
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.VpnInspectionMode
import com.pririnix.sentinel.model.VpsSyncConfig
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperControlTile
import com.pririnix.sentinel.ui.components.MainNavTab
import com.pririnix.sentinel.ui.theme.HyperColors

/**
 * Takes read-only State holders instead of collecting flows itself, so the caller decides where
 * each value comes from. The DPI tap and tab navigation are plain callbacks because the host
 * handles them, not the ViewModel.
 */
class DashboardControlsItem(
    private val onToggleVpnRequest: () -> Unit,
    private val vm: MainViewModel,
    private val vpnRunning: State<Boolean>,
    private val vpnMode: State<VpnInspectionMode>,
    private val collectorRunning: State<Boolean>,
    private val isScanning: State<Boolean>,
    private val scanProgress: State<Float>,
    private val devices: State<List<NetworkDevice>>,
    private val pcapRecording: State<Boolean>,
    private val vpsConfig: State<VpsSyncConfig>,
    private val onNavigateTab: (MainNavTab) -> Unit,
    private val watchdogRunning: State<Boolean>
) {
    /**
     * Declared as a member extension on LazyItemScope, so a caller must have this object in scope
     * inside a lazy list item, for example `with(item) { Content() }`.
     */
    @Composable
    fun LazyItemScope.Content() {

        // The 10.dp gap here matches each Row's horizontal spacing, so the gaps between tiles are
        // the same in both directions.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {

            // Hàng 1: DPI + Syslog
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // The subtitle shows the current inspection mode's labelVi only while the VPN
                // runs. Otherwise it shows a tap hint. The tap goes to onToggleVpnRequest rather
                // than the ViewModel, so the host decides how to start or stop it. Each tile uses
                // weight(1f), so the two tiles in a row split its width evenly.
                HyperControlTile(
                    title       = "DPI Firewall",
                    subtitle    = if (vpnRunning.value) vpnMode.value.labelVi
                    else "Chạm để bật kiểm tra gói tin",
                    icon        = Icons.Rounded.VerifiedUser,
                    isActive    = vpnRunning.value,
                    activeColor = HyperColors.HyperBlue,
                    modifier    = Modifier.weight(1f),
                    onToggle    = onToggleVpnRequest
                )
                // The active state and the live-port subtitle both follow collectorRunning. A tap
                // calls vm.toggleCollectorService().
                HyperControlTile(
                    title       = "Syslog / NetFlow",
                    subtitle    = if (collectorRunning.value) "UDP 5140 & 2055 LIVE"
                    else "Thu log Router toàn công ty",
                    icon        = Icons.Rounded.Hub,
                    isActive    = collectorRunning.value,
                    activeColor = HyperColors.HyperIndigo,
                    modifier    = Modifier.weight(1f),
                    onToggle    = { vm.toggleCollectorService() }
                )
            }

            // Hàng 2: Quét LAN + PCAP
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // scanProgress is treated as a fraction: 0.456 becomes 45.6 and toInt() truncates
                // it to "45%". When no scan is running, the subtitle shows the stored device count
                // instead, for example "0" for an empty list. A tap calls startLanDiscovery
                // whatever isScanning currently holds.
                HyperControlTile(
                    title       = "Quét Toàn LAN",
                    subtitle    = if (isScanning.value)
                        "${(scanProgress.value * 100).toInt()}% Đang rà soát..."
                    else
                        "${devices.value.size} thiết bị đã lưu",
                    icon        = Icons.Rounded.Radar,
                    isActive    = isScanning.value,
                    activeColor = HyperColors.HyperEmerald,
                    modifier    = Modifier.weight(1f),
                    onToggle    = { vm.startLanDiscovery() }
                )
                // The recording indicator and subtitle follow pcapRecording. A tap calls
                // togglePcapRecording to switch capture on or off.
                HyperControlTile(
                    title       = "Ghi file PCAP",
                    subtitle    = if (pcapRecording.value) "Đang ghi Wireshark .pcap"
                    else "Chụp gói tin phân tích sâu",
                    icon        = Icons.Rounded.FiberManualRecord,
                    isActive    = pcapRecording.value,
                    activeColor = HyperColors.HyperCrimson,
                    modifier    = Modifier.weight(1f),
                    onToggle    = { vm.togglePcapRecording() }
                )
            }

            // Hàng 3: Watchdog + VPS Sync
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Lights up while watchdogRunning is true. A tap calls toggleWatchdogService.
                HyperControlTile(
                    title       = "Watchdog 24/7",
                    subtitle    = if (watchdogRunning.value) "Đang canh ARP/WAN/EvilTwin"
                    else "Bật cảnh báo chạy nền",
                    icon        = Icons.Rounded.NotificationsActive,
                    isActive    = watchdogRunning.value,
                    activeColor = HyperColors.HyperAmber,
                    modifier    = Modifier.weight(1f),
                    onToggle    = { vm.toggleWatchdogService() }
                )
                // The tile is active only when the config is set up and lastSyncMs > 0. A
                // configured but never-synced config (lastSyncMs == 0) shows the configured
                // subtitle with the tile off. A tap triggers an immediate sync if configured.
                // Otherwise it switches to the AI_SOC tab, where the user can set it up.
                HyperControlTile(
                    title       = "VPS Sync",
                    subtitle    = if (vpsConfig.value.isConfigured) "vps-sync.example"
                    else "Cấu hình đồng bộ VPS",
                    icon        = Icons.Rounded.CloudSync,
                    isActive    = vpsConfig.value.isConfigured && vpsConfig.value.lastSyncMs > 0L,
                    activeColor = HyperColors.HyperCyan,
                    modifier    = Modifier.weight(1f),
                    onToggle    = {
                        if (vpsConfig.value.isConfigured) vm.syncTelemetryToVpsNow()
                        else onNavigateTab(MainNavTab.AI_SOC)
                    }
                )
            }
        }
    }
}
