/*
 * Runs a periodic network check on one background coroutine. start launches a loop that calls
 * check, which reads the current network snapshot and compares it with the previous one to raise
 * link and gateway/subnet alerts. check then re-sweeps the LAN and, when enabled, pushes telemetry
 * to the VPS. The previous snapshot lives only inside the loop, so the first pass after each start
 * raises no change alert. start and stop are synchronized on the object, and the repository's
 * running flag is set and cleared together with job.
 */
package com.pririnix.sentinel.engine.soc

import android.content.Context
import com.pririnix.sentinel.data.SentinelRepository
import com.pririnix.sentinel.engine.lan.LanDiscoveryEngine
import com.pririnix.sentinel.engine.lan.LocalNetworkInfoProvider
import com.pririnix.sentinel.engine.vps.VpsSyncClient
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watchdog 24/7: every interval it re-reads the network, raises alerts when the link, gateway or
 * subnet changed (the repository itself flags a gateway MAC change), re-sweeps the LAN so new
 * untrusted devices raise their alerts, and pushes a redacted snapshot to the VPS when
 * auto-sync is on. The interval is the system property "netsentinel.watchdog.intervalMs".
 */
object NetworkWatchdog {
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes between passes.
     */
    private const val DEFAULT_INTERVAL_MS = 10 * 60 * 1000L

    /**
     * With a SupervisorJob, cancelling one loop leaves the scope usable, so a later start can
     * launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null

    val isRunning: Boolean get() = job?.isActive == true

    @Synchronized
    fun start(context: Context, repo: SentinelRepository) {
        // A start while a loop is active is a no-op, so repeated calls never run two loops or
        // re-read the interval.
        if (isRunning) return
        // Only the application context is captured by the long-running loop.
        val appContext = context.applicationContext
        // Parsed as milliseconds and raised to at least 1000: "500" gives 1000, and an absent or
        // non-numeric value gives 600000.
        val interval = System.getProperty("netsentinel.watchdog.intervalMs")?.toLongOrNull()?.coerceAtLeast(1000L) ?: DEFAULT_INTERVAL_MS
        repo.setWatchdogRunning(true)
        job = scope.launch {
            var previous: LocalNetworkSnapshot? = null
            while (isActive) {
                // A failing pass is swallowed and previous keeps the last good snapshot, so the
                // next pass compares against it; the delay still runs.
                runCatching { previous = check(appContext, repo, previous) }
                delay(interval)
            }
        }
    }

    @Synchronized
    fun stop(repo: SentinelRepository) {
        // Cancellation takes effect at the loop's next suspension point, such as delay.
        job?.cancel()
        job = null
        repo.setWatchdogRunning(false)
    }

    private suspend fun check(context: Context, repo: SentinelRepository, previous: LocalNetworkSnapshot?): LocalNetworkSnapshot {
        val snap = LocalNetworkInfoProvider.readSnapshot(context)
        repo.updateLocalNetwork(snap)
        if (previous != null) {
            // Only the first matching case fires. A gateway or subnet change is therefore reported
            // only between two connected passes, as HIGH, while link loss is WARNING and recovery
            // is INFO.
            when {
                previous.isConnected && !snap.isConnected -> repo.addAlert(
                    AlertSeverity.WARNING, AlertCategory.WAN_OUTAGE, "Watchdog: mất kết nối mạng",
                    "Thiết bị rời mạng ${previous.subnetCidr} (gateway ${previous.gatewayIp}).", previous.gatewayIp
                )
                !previous.isConnected && snap.isConnected -> repo.addAlert(
                    AlertSeverity.INFO, AlertCategory.WAN_OUTAGE, "Watchdog: kết nối mạng phục hồi",
                    "Đã kết nối lại ${snap.transportType} ${snap.subnetCidr}.", snap.gatewayIp
                )
                snap.isConnected && (previous.gatewayIp != snap.gatewayIp || previous.subnetCidr != snap.subnetCidr) -> repo.addAlert(
                    AlertSeverity.HIGH, AlertCategory.ROGUE_DEVICE, "Watchdog: gateway / subnet thay đổi",
                    "Gateway ${previous.gatewayIp} → ${snap.gatewayIp}, subnet ${previous.subnetCidr} → ${snap.subnetCidr}. Kiểm tra DHCP lạ hoặc đổi mạng ngoài ý muốn.",
                    snap.gatewayIp, snap.localIp
                )
            }
        }
        // Sweeps only while connected. An empty result leaves stored devices untouched instead of
        // marking them all offline.
        if (snap.isConnected) {
            val devices = LanDiscoveryEngine.discover(snap) { _, _ -> }
            if (devices.isNotEmpty()) repo.upsertDevices(devices, markMissingOffline = true)
        }
        val config = repo.vpsConfig.value
        if (config.autoSyncOnWatchdog && config.isConfigured) {
            val result = VpsSyncClient.pushRedactedTelemetry(
                config = config,
                siteName = repo.activeSite()?.name.orEmpty(),
                localNet = repo.localNetwork.value,
                wan = repo.wanTelemetry.value,
                correlation = repo.recomputeCorrelation(),
                devices = repo.devices.value,
                alerts = repo.alerts.value,
                wifiScan = repo.wifiScan.value,
            )
            // vpsConfig is re-read, so a change made while the push ran is kept and only the sync
            // time and status are replaced.
            repo.updateVpsConfig(repo.vpsConfig.value.copy(lastSyncMs = System.currentTimeMillis(), lastSyncStatus = result.message))
        }
        // Returned even when alerts were raised, and it becomes previous for the next pass.
        return snap
    }
}
