/*
 * Keeps the app's shared network-monitoring state in memory as observable flows and writes part of
 * it back to internal storage. On construction, provider, router, credential and VPS settings are
 * read through the credential vault, then devices, rules, alerts, sites, backups, chat history and
 * UI preferences are read from a JSON file. Mutation methods replace flow values with new lists
 * and trim each list to a fixed cap. Most of them then call savePersistedState so the file follows
 * memory, while vault-backed settings are written through the vault instead. Network inputs such
 * as the local snapshot, Wi-Fi scans and router leases feed ThreatCorrelationEngine, whose latest
 * report is published as its own flow.
 */
package com.pririnix.sentinel.data

import android.content.Context
import com.pririnix.sentinel.engine.soc.ThreatCorrelationEngine
import com.pririnix.sentinel.model.AiMessage
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.model.AiSuggestedRule
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.model.ConfigBackupRecord
import com.pririnix.sentinel.model.CorrelationReport
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.DeviceCredentials
import com.pririnix.sentinel.model.DhcpLeaseEntry
import com.pririnix.sentinel.model.DlpDestinationStat
import com.pririnix.sentinel.model.FirewallRule
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.PacketAction
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.PingTargetStats
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.RoamingEvent
import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.model.RuleType
import com.pririnix.sentinel.model.SecurityAlert
import com.pririnix.sentinel.model.TrafficDirection
import com.pririnix.sentinel.model.TrafficSample
import com.pririnix.sentinel.model.VpnInspectionMode
import com.pririnix.sentinel.model.VpsSyncConfig
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.model.WifiScanSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds every piece of mutable state as a [StateFlow], persists it to internal
 * storage as JSON (credentials in [CredentialVault]), and exposes the mutation API.
 */
class SentinelRepository(private val context: Context) {

    /**
     * Created before the init block runs loadPersistedState, which reads from it first. Property
     * initializers run in declaration order, so this and every flow the loader assigns must stay
     * declared above init.
     */
    val vault: CredentialVault = CredentialVault(context)

    /**
     * Fused count from the most recent non-empty fuseRouterLeases call, passed to every later
     * correlation run. It is volatile because recomputeCorrelation reads it without taking the
     * lock.
     */
    @Volatile private var lastFusedFromRouterCount: Int = 0

    /**
     * Keys in the file that PersistedState lacks are ignored, so a file with extra fields still
     * loads. encodeDefaults writes every field, including ones equal to their default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
        encodeDefaults = true
    }

    /**
     * Starts at 1 and is not persisted, so ids begin again from 1 for each new repository
     * instance.
     */
    private val packetIdSeq = AtomicLong(1L)

    // --------- Live engine state ---------
    private val _devices = MutableStateFlow<List<NetworkDevice>>(emptyList())
    /**
     * upsertDevices leaves this list sorted: gateways first, then online devices, untrusted before
     * trusted, higher risk weight, then numeric IPv4 order.
     */
    val devices: StateFlow<List<NetworkDevice>> = _devices.asStateFlow()

    private val _packets = MutableStateFlow<List<PacketRecord>>(emptyList())
    /**
     * Newest packet first, at most MAX_PACKETS entries, and held only in memory.
     */
    val packets: StateFlow<List<PacketRecord>> = _packets.asStateFlow()

    /**
     * Starts with the built-in defaults. Loading replaces them only when the file holds at least
     * one rule, so an empty saved list brings the defaults back.
     */
    private val _rules = MutableStateFlow<List<FirewallRule>>(defaultRules())
    val rules: StateFlow<List<FirewallRule>> = _rules.asStateFlow()

    /**
     * Newest first. addAlert keeps at most 300 alerts, while loading accepts up to 500 from the
     * file.
     */
    private val _alerts = MutableStateFlow<List<SecurityAlert>>(emptyList())
    val alerts: StateFlow<List<SecurityAlert>> = _alerts.asStateFlow()

    private val _dlpStats = MutableStateFlow<List<DlpDestinationStat>>(emptyList())
    val dlpStats: StateFlow<List<DlpDestinationStat>> = _dlpStats.asStateFlow()

    private val _credentials = MutableStateFlow<Map<String, DeviceCredentials>>(emptyMap())
    val credentials: StateFlow<Map<String, DeviceCredentials>> = _credentials.asStateFlow()

    private val _routers = MutableStateFlow<List<RouterProfile>>(emptyList())
    val routers: StateFlow<List<RouterProfile>> = _routers.asStateFlow()

    private val _aiConfig = MutableStateFlow(AiProviderConfig())
    val aiConfig: StateFlow<AiProviderConfig> = _aiConfig.asStateFlow()

    private val _aiMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    val aiMessages: StateFlow<List<AiMessage>> = _aiMessages.asStateFlow()

    private val _wifiScan = MutableStateFlow(WifiScanSnapshot())
    val wifiScan: StateFlow<WifiScanSnapshot> = _wifiScan.asStateFlow()

    private val _sites = MutableStateFlow<List<CompanySiteProfile>>(emptyList())
    val sites: StateFlow<List<CompanySiteProfile>> = _sites.asStateFlow()

    /**
     * Set to empty when the active site is deleted. activeSite() returns null when no site has
     * this id.
     */
    private val _activeSiteId = MutableStateFlow("")
    val activeSiteId: StateFlow<String> = _activeSiteId.asStateFlow()

    private val _configBackups = MutableStateFlow<List<ConfigBackupRecord>>(emptyList())
    val configBackups: StateFlow<List<ConfigBackupRecord>> = _configBackups.asStateFlow()

    private val _vpsConfig = MutableStateFlow(VpsSyncConfig())
    val vpsConfig: StateFlow<VpsSyncConfig> = _vpsConfig.asStateFlow()

    private val _roamingHistory = MutableStateFlow<List<RoamingEvent>>(emptyList())
    val roamingHistory: StateFlow<List<RoamingEvent>> = _roamingHistory.asStateFlow()

    private val _correlationReport = MutableStateFlow(CorrelationReport())
    val correlationReport: StateFlow<CorrelationReport> = _correlationReport.asStateFlow()

    private val _watchdogRunning = MutableStateFlow(false)
    val watchdogRunning: StateFlow<Boolean> = _watchdogRunning.asStateFlow()

    /**
     * Upper-cased BSSID from the last snapshot that had one. It is kept in memory only, so the
     * first snapshot after start records no roaming event.
     */
    @Volatile
    private var lastObservedBssid: String = ""

    private val _localNetwork = MutableStateFlow(LocalNetworkSnapshot())
    val localNetwork: StateFlow<LocalNetworkSnapshot> = _localNetwork.asStateFlow()

    private val _wanTelemetry = MutableStateFlow(WanTelemetry())
    val wanTelemetry: StateFlow<WanTelemetry> = _wanTelemetry.asStateFlow()

    private val _pingTargets = MutableStateFlow<List<PingTargetStats>>(emptyList())
    val pingTargets: StateFlow<List<PingTargetStats>> = _pingTargets.asStateFlow()

    private val _trafficHistory = MutableStateFlow<List<TrafficSample>>(emptyList())
    val trafficHistory: StateFlow<List<TrafficSample>> = _trafficHistory.asStateFlow()

    private val _vpnRunning = MutableStateFlow(false)
    val vpnRunning: StateFlow<Boolean> = _vpnRunning.asStateFlow()

    private val _vpnMode = MutableStateFlow(VpnInspectionMode.FULL_DPI)
    val vpnMode: StateFlow<VpnInspectionMode> = _vpnMode.asStateFlow()

    private val _pcapRecording = MutableStateFlow(false)
    val pcapRecording: StateFlow<Boolean> = _pcapRecording.asStateFlow()

    private val _lastPcapPath = MutableStateFlow<String?>(null)
    val lastPcapPath: StateFlow<String?> = _lastPcapPath.asStateFlow()

    private val _collectorRunning = MutableStateFlow(false)
    val collectorRunning: StateFlow<Boolean> = _collectorRunning.asStateFlow()

    /**
     * Keeps this text until setCollectorRunning is given non-null stats.
     */
    private val _collectorStats = MutableStateFlow("Syslog UDP:5140 • NetFlow UDP:2055")
    val collectorStats: StateFlow<String> = _collectorStats.asStateFlow()

    /**
     * In megabytes. Both loading and setDlpThresholdMb clamp it to 1..2048.
     */
    private val _dlpThresholdMb = MutableStateFlow(25)
    val dlpThresholdMb: StateFlow<Int> = _dlpThresholdMb.asStateFlow()

    private val _darkTheme = MutableStateFlow(false)
    val darkTheme: StateFlow<Boolean> = _darkTheme.asStateFlow()

    private val _flagSecureEnabled = MutableStateFlow(true)
    val flagSecureEnabled: StateFlow<Boolean> = _flagSecureEnabled.asStateFlow()

    private val _biometricLockEnabled = MutableStateFlow(false)
    val biometricLockEnabled: StateFlow<Boolean> = _biometricLockEnabled.asStateFlow()

    /**
     * The packet and byte counters are updated only by recordPacket. They are not persisted and
     * are not reset by clearPackets.
     */
    private val _totalPacketsInspected = MutableStateFlow(0L)
    val totalPacketsInspected: StateFlow<Long> = _totalPacketsInspected.asStateFlow()

    private val _totalPacketsBlocked = MutableStateFlow(0L)
    val totalPacketsBlocked: StateFlow<Long> = _totalPacketsBlocked.asStateFlow()

    private val _totalBytesOut = MutableStateFlow(0L)
    val totalBytesOut: StateFlow<Long> = _totalBytesOut.asStateFlow()

    private val _totalBytesIn = MutableStateFlow(0L)
    val totalBytesIn: StateFlow<Long> = _totalBytesIn.asStateFlow()

    /**
     * Last non-blank, non-all-zero gateway MAC seen by updateLocalNetwork. It is persisted, so a
     * change across restarts still raises the ARP spoof alert.
     */
    @Volatile
    var knownGatewayMac: String = ""
        private set

    init {
        // Runs after every property declared above is initialised; a backing field declared below
        // this block would still be unset while loading runs.
        loadPersistedState()
    }

    /**
     * Recomputed on each access. savePersistedState writes a sibling temp file and renames it onto
     * this path.
     */
    private val stateFile: File
        get() = File(context.filesDir, "sentinel_state_v2.json")

    /**
     * Seed rules used when the file is missing, blank, unreadable or holds no rules. Three start
     * enabled and two start disabled.
     */
    private fun defaultRules(): List<FirewallRule> = listOf(
        FirewallRule(
            id = "rule-telnet-23",
            type = RuleType.BLOCK_PORT,
            value = "23",
            enabled = true,
            description = "Chặn Telnet không mã hóa (Port 23)"
        ),
        FirewallRule(
            id = "rule-irc-c2",
            type = RuleType.BLOCK_PORT,
            value = "6667",
            enabled = true,
            description = "Chặn IRC Botnet/C2 mặc định (Port 6667)"
        ),
        FirewallRule(
            id = "rule-smb-wan",
            type = RuleType.BLOCK_PORT,
            value = "445",
            enabled = false,
            description = "Chặn SMBv1-3 ra ngoài (bật để chặn mã độc lan truyền)"
        ),
        FirewallRule(
            id = "rule-tor-port",
            type = RuleType.BLOCK_PORT,
            value = "9050",
            enabled = true,
            description = "Chặn kết nối Tor SOCKS trái phép (Port 9050)"
        ),
        FirewallRule(
            id = "rule-telemetry-exfil",
            type = RuleType.BLOCK_DOMAIN,
            value = "*.pastebin.com",
            enabled = false,
            description = "Chặn đẩy dữ liệu ra Pastebin (DLP mẫu)"
        )
    )

    @Synchronized
    private fun loadPersistedState() {
        // These vault reads happen first and sit outside the try below, so an exception from them
        // is not caught there.
        _aiConfig.value = vault.loadAiProvider()
        _routers.value = vault.loadRouters()
        _credentials.value = vault.loadDeviceCredentials()
        _vpsConfig.value = vault.loadVpsConfig()
        try {
            // A missing or blank file returns with the defaults and the vault values already set.
            if (!stateFile.exists()) return
            val raw = stateFile.readText()
            if (raw.isBlank()) return
            // A decode error jumps to the catch before any flow below is assigned, so no persisted
            // value is partly restored.
            val persisted = json.decodeFromString(PersistedState.serializer(), raw)
            // Restore devices but mark them offline
            _devices.value = persisted.devices.map { it.copy(isOnline = false) }
            if (persisted.rules.isNotEmpty()) _rules.value = persisted.rules
            // Caps on load are 500 alerts, 80 backups, the last 40 chat messages and 60 roaming
            // events. The next save trims alerts further to 300.
            _alerts.value = persisted.alerts.take(500)
            _sites.value = persisted.sites
            _activeSiteId.value = persisted.activeSiteId
            _configBackups.value = persisted.configBackups.take(80)
            _aiMessages.value = persisted.aiHistory.takeLast(40)
            _roamingHistory.value = persisted.roamingHistory.take(60)
            knownGatewayMac = persisted.knownGatewayMac
            // An out-of-range stored value is pulled to the nearest bound. For example, 0 loads as
            // 1 and 5000 loads as 2048.
            _dlpThresholdMb.value = persisted.dlpThresholdMb.coerceIn(1, 2048)
            _darkTheme.value = persisted.darkTheme
            _flagSecureEnabled.value = persisted.flagSecureEnabled
            _biometricLockEnabled.value = persisted.biometricLockEnabled
        } catch (_: Exception) {
            // Unreadable state file: keep defaults
        }
    }

    /**
     * Runs on the caller's thread after most persisted changes. It holds the instance lock so two
     * saves do not interleave writes to the temp file. Packets, counters, traffic history, DLP
     * stats, the correlation report and the VPN and collector flags are not written.
     */
    @Synchronized
    fun savePersistedState() {
        try {
            // Each list is capped before encoding: 512 devices, 256 rules, 300 alerts, 64 sites,
            // 80 backups, the last 40 messages and 60 roaming events.
            val persisted = PersistedState(
                devices = _devices.value.take(512),
                rules = _rules.value.take(256),
                alerts = _alerts.value.take(300),
                sites = _sites.value.take(64),
                activeSiteId = _activeSiteId.value,
                configBackups = _configBackups.value.take(80),
                aiHistory = _aiMessages.value.takeLast(40),
                roamingHistory = _roamingHistory.value.take(60),
                knownGatewayMac = knownGatewayMac,
                dlpThresholdMb = _dlpThresholdMb.value,
                darkTheme = _darkTheme.value,
                flagSecureEnabled = _flagSecureEnabled.value,
                biometricLockEnabled = _biometricLockEnabled.value
            )
            // Encodes into a separate temp file and then renames it onto stateFile, so a write cut
            // off midway leaves the previous state file in place.
            val tmp = File(context.filesDir, "sentinel_state_v2.tmp")
            tmp.writeText(json.encodeToString(PersistedState.serializer(), persisted))
            tmp.renameTo(stateFile)
        } catch (_: Exception) {
            // Persistence is best-effort; in-memory state remains authoritative
        }
    }

    /**
     * Returns 1, 2, 3 and so on in call order. Because the counter is atomic, concurrent callers
     * on one instance do not receive the same id.
     */
    fun nextPacketId(): Long = packetIdSeq.getAndIncrement()

    // ---------------- UI prefs ----------------
    fun toggleDarkTheme() {
        // update applies the flip atomically, so two quick toggles give two flips rather than one
        // lost write.
        _darkTheme.update { !it }
        savePersistedState()
    }

    fun setFlagSecure(enabled: Boolean) {
        // Saved to the JSON state file together with the other UI preferences.
        _flagSecureEnabled.value = enabled
        savePersistedState()
    }

    fun setBiometricLock(enabled: Boolean) {
        _biometricLockEnabled.value = enabled
        savePersistedState()
    }

    // ---------------- AI ----------------
    fun updateAiConfig(config: AiProviderConfig) {
        _aiConfig.value = config
        // Stored through the vault rather than the state file, so savePersistedState is not
        // called.
        vault.saveAiProvider(config)
    }

    fun appendAiMessage(
        role: String,
        content: String,
        modeLabel: String = "",
        modelUsed: String = "",
        suggestedRules: List<AiSuggestedRule> = emptyList()
    ) {
        // The id is an "ai-" prefix plus the first 8 characters of a random UUID. Routers, sites,
        // backups, rules and alerts use the same short-id form with their own prefixes.
        val msg = AiMessage(
            id = "ai-" + UUID.randomUUID().toString().take(8),
            role = role,
            modeLabel = modeLabel,
            modelUsed = modelUsed,
            content = content,
            suggestedRules = suggestedRules
        )
        // Appends at the end and keeps the last 40, so the oldest message drops first. For
        // example, the 41st message evicts the first.
        _aiMessages.update { (it + msg).takeLast(40) }
        savePersistedState()
    }

    fun clearAiMessages() {
        // The empty history is saved too, so cleared messages stay cleared after a restart.
        _aiMessages.value = emptyList()
        savePersistedState()
    }

    // ---------------- VPS & watchdog ----------------
    fun updateVpsConfig(config: VpsSyncConfig) {
        _vpsConfig.value = config
        vault.saveVpsConfig(config)
    }

    fun setWatchdogRunning(running: Boolean) {
        // In memory only and not saved to disk.
        _watchdogRunning.value = running
    }

    // ---------------- Router / credential vault ----------------
    fun saveRouterProfile(profile: RouterProfile) {
        // A non-blank MAC is passed through OuiDatabase.normalizeMac before it is stored and
        // compared. A blank MAC stays blank and matches nothing.
        val mac = if (profile.mac.isNotBlank()) OuiDatabase.normalizeMac(profile.mac) else ""
        val id = profile.id.ifBlank { "rtr-" + UUID.randomUUID().toString().take(8) }
        val withId = profile.copy(id = id, mac = mac)
        // Puts the profile first and drops any older entry with the same id, or with the same MAC
        // (ignoring case) when the MAC is not blank. For example, saving a new-id profile whose
        // MAC equals a stored router's MAC replaces that router.
        _routers.update { current ->
            // Replace same id, or same MAC
            listOf(withId) + current.filter { it.id != withId.id && (mac.isBlank() || !it.mac.equals(mac, ignoreCase = true)) }
        }
        // Writes the whole router list through the vault, because routers are not part of the JSON
        // state file.
        vault.saveRouters(_routers.value)
    }

    /** Fuses DHCP leases from a router into the device list; returns the fused count. */
    @Synchronized
    fun fuseRouterLeases(leases: List<DhcpLeaseEntry>): Int {
        // Empty input returns early and leaves lastFusedFromRouterCount and the correlation report
        // unchanged.
        if (leases.isEmpty()) return 0
        // Taken from the latest updateLocalNetwork snapshot, or from the default snapshot before
        // the first one arrives.
        val gatewayIp = _localNetwork.value.gatewayIp
        val (merged, fused) = ThreatCorrelationEngine.fuseRouterLeasesIntoDevices(
            _devices.value, leases, gatewayIp
        )
        lastFusedFromRouterCount = fused
        // markMissingOffline is false, so devices absent from the leases keep their online flag.
        // upsertDevices takes the same instance lock, and that lock is reentrant. It may raise
        // rogue-device alerts for new untrusted entries in the merged list.
        if (fused > 0) upsertDevices(merged, markMissingOffline = false)
        // Runs even when nothing was fused, so the report picks up the new fused count.
        recomputeCorrelation()
        return fused
    }

    /**
     * Reads each flow's current value once, without the lock, and stores the engine's report. The
     * caller receives the same report that is published.
     */
    fun recomputeCorrelation(): CorrelationReport {
        val report = ThreatCorrelationEngine.correlate(
            localNet = _localNetwork.value,
            wan = _wanTelemetry.value,
            wifiScan = _wifiScan.value,
            devices = _devices.value,
            alerts = _alerts.value,
            packets = _packets.value,
            dlpStats = _dlpStats.value,
            pingTargets = _pingTargets.value,
            activeSite = activeSite(),
            fusedFromRouterCount = lastFusedFromRouterCount
        )
        _correlationReport.value = report
        return report
    }

    fun deleteRouterProfile(id: String) {
        // An unknown id leaves the list unchanged but still rewrites the vault.
        _routers.update { current -> current.filter { it.id != id } }
        vault.saveRouters(_routers.value)
    }

    fun wipeAllVaultCredentials() {
        // Clears the vault first, then resets each vault-backed flow to its default. The JSON
        // state file is not touched, so devices, rules and alerts remain.
        vault.wipeAllSecrets()
        _aiConfig.value = AiProviderConfig()
        _routers.value = emptyList()
        _credentials.value = emptyMap()
        _vpsConfig.value = VpsSyncConfig()
    }

    // ---------------- Wi-Fi / sites / config backup ----------------
    fun updateWifiScan(scan: WifiScanSnapshot) {
        _wifiScan.value = scan
        // Every scan triggers a full correlation run.
        recomputeCorrelation()
    }

    fun saveCompanySite(site: CompanySiteProfile) {
        // A blank id gets a new random one. An existing id replaces that site, and the saved site
        // moves to the front of the list.
        val withId = if (site.id.isBlank()) site.copy(id = "site-" + UUID.randomUUID().toString().take(8)) else site
        _sites.update { current ->
            listOf(withId) + current.filter { it.id != withId.id }
        }
        // Saving a site also makes it the active one.
        _activeSiteId.value = withId.id
        savePersistedState()
    }

    fun selectCompanySite(siteId: String) {
        // Any string is accepted. An id with no matching site makes activeSite() return null.
        _activeSiteId.value = siteId
        savePersistedState()
    }

    fun deleteCompanySite(siteId: String) {
        _sites.update { current -> current.filter { it.id != siteId } }
        // Clears the selection only when the deleted site was the active one.
        if (_activeSiteId.value == siteId) _activeSiteId.value = ""
        savePersistedState()
    }

    fun activeSite(): CompanySiteProfile? =
        _sites.value.firstOrNull { it.id == _activeSiteId.value }

    private fun autoMatchCompanySite(snapshot: LocalNetworkSnapshot) {
        if (!snapshot.isConnected) return
        val sites = _sites.value
        if (sites.isEmpty()) return
        val match = sites.firstOrNull { site ->
            (site.expectedBssid.isNotBlank() && site.expectedBssid.equals(snapshot.wifiBssid, ignoreCase = true)) ||
                (site.expectedSsid.isNotBlank() && site.expectedSsid.equals(snapshot.wifiSsid, ignoreCase = true)) ||
                (site.expectedGatewayIp.isNotBlank() &&
                    site.expectedGatewayIp == snapshot.gatewayIp &&
                    (site.expectedSubnetCidr.isBlank() || site.expectedSubnetCidr == snapshot.subnetCidr))
        }
        // Saves only when the active site actually changes, so repeated snapshots on the same
        // network do not rewrite the file.
        if (match != null && match.id != _activeSiteId.value) {
            _activeSiteId.value = match.id
            savePersistedState()
        }
    }

    fun addConfigBackup(deviceIp: String, deviceName: String, source: String, content: String) {
        val record = ConfigBackupRecord(
            id = "cfg-" + UUID.randomUUID().toString().take(8),
            deviceIp = deviceIp,
            deviceName = deviceName,
            source = source,
            content = content
        )
        // Newest first and capped at 80, so adding an 81st backup drops the oldest.
        _configBackups.update { (listOf(record) + it).take(80) }
        savePersistedState()
    }

    fun deleteConfigBackup(id: String) {
        _configBackups.update { current -> current.filter { it.id != id } }
        savePersistedState()
    }

    // ---------------- VPN / collector control ----------------
    fun setVpnMode(mode: VpnInspectionMode) { _vpnMode.value = mode }

    /**
     * The VPN, capture and collector flags are in-memory only and are not saved.
     */
    fun setVpnRunning(running: Boolean) { _vpnRunning.value = running }

    /**
     * The default argument reads the current path, so passing only the recording flag keeps the
     * last path. A null path also leaves the stored path as it was.
     */
    fun setPcapRecording(recording: Boolean, filePath: String? = _lastPcapPath.value) {
        _pcapRecording.value = recording
        if (filePath != null) _lastPcapPath.value = filePath
    }

    fun setCollectorRunning(running: Boolean, stats: String? = null) {
        _collectorRunning.value = running
        // Null stats keep the previous status text.
        if (stats != null) _collectorStats.value = stats
    }

    fun setDlpThresholdMb(mb: Int) {
        // For example, 0 becomes 1 and 4096 becomes 2048.
        _dlpThresholdMb.value = mb.coerceIn(1, 2048)
        savePersistedState()
    }

    // ---------------- Local network sentinel ----------------
    fun updateLocalNetwork(snapshot: LocalNetworkSnapshot) {
        // The snapshot is stored first so that site matching, the gateway alert and the final
        // correlation run all see it.
        _localNetwork.value = snapshot
        autoMatchCompanySite(snapshot)

        // Wi-Fi roaming detection
        val bssid = snapshot.wifiBssid.uppercase()
        // The BSSID is upper-cased before comparison, so a case-only difference does not count as
        // roaming. A blank BSSID neither records an event nor resets the last one.
        if (bssid.isNotBlank()) {
            // A roaming event needs a previous BSSID that differs from the new one. For example,
            // BSSID A then B records one event from A to B, while A then A records nothing.
            if (lastObservedBssid.isNotBlank() && lastObservedBssid != bssid) {
                val event = RoamingEvent(
                    ssid = snapshot.wifiSsid.ifBlank { "<Hidden>" },
                    fromBssid = lastObservedBssid,
                    toBssid = bssid,
                    rssiDbm = snapshot.rssiDbm,
                    frequencyMhz = snapshot.frequencyMhz,
                    linkSpeedMbps = snapshot.linkSpeedMbps
                )
                // Newest first and capped at 60.
                _roamingHistory.update { (listOf(event) + it).take(60) }
                savePersistedState()
            }
            lastObservedBssid = bssid
        }

        // Gateway MAC drift = strong ARP spoofing indicator on this subnet
        val gwMac = snapshot.gatewayMac
        // Blank or all-zero gateway MACs are skipped and do not overwrite the stored one.
        if (gwMac.isNotBlank() && gwMac != "00:00:00:00:00:00") {
            // Alerts only when a MAC was already known and the new one differs ignoring case; the
            // first MAC seen is simply stored. addAlert drops a repeat within 15 seconds.
            if (knownGatewayMac.isNotBlank() && !knownGatewayMac.equals(gwMac, ignoreCase = true)) {
                addAlert(
                    severity = AlertSeverity.CRITICAL,
                    category = AlertCategory.ARP_SPOOF,
                    title = "Phát hiện thay đổi MAC Gateway (Nghi ARP Spoofing!)",
                    detail = "Gateway ${snapshot.gatewayIp} đổi MAC từ $knownGatewayMac sang $gwMac. Kiểm tra ngay nguy cơ MITM trong LAN!",
                    sourceIp = snapshot.gatewayIp,
                    targetIp = snapshot.localIp
                )
            }
            // Stored and saved after every valid snapshot, even when the MAC is unchanged.
            knownGatewayMac = gwMac
            savePersistedState()
        }
        // Runs for every snapshot, including disconnected ones.
        recomputeCorrelation()
    }

    fun updateWanTelemetry(telemetry: WanTelemetry) {
        // Not persisted and does not trigger correlation; the next recomputeCorrelation call picks
        // it up.
        _wanTelemetry.value = telemetry
    }

    fun updatePingTargets(targets: List<PingTargetStats>) {
        // Same as WAN telemetry: stored only, then read by the next correlation run.
        _pingTargets.value = targets
    }

    // ---------------- Devices ----------------
    /**
     * Upsert freshly-scanned devices into the registry. Existing devices keep
     * their trust flags and custom labels; new untrusted devices trigger an
     * alert if they appear after the first scan. The list's writers share the instance lock, so a
     * change made while a scan merges is not overwritten.
     */
    @Synchronized
    fun upsertDevices(discovered: List<NetworkDevice>, markMissingOffline: Boolean = false) {
        // One timestamp for the whole batch, so every device refreshed or added here gets the same
        // lastSeen value.
        val now = System.currentTimeMillis()
        val newOnes = mutableListOf<NetworkDevice>()
        val current = _devices.value
        // A discovered device matches by unique key first, then by IP, so a device whose key
        // changed at the same IP is still recognised. When keys or IPs repeat, the later list
        // entry wins in these maps.
        val currentByKey = current.associateBy { it.uniqueKey }
        val currentByIp = current.associateBy { it.ip }
        // If the registry was empty, every device from this first scan is trusted and none raises
        // an alert.
        val wasEmpty = _devices.value.isEmpty()

        val merged = mutableMapOf<String, NetworkDevice>()

        // Keep existing devices (optionally flag those not seen as offline)
        _devices.value.forEach { existing ->
            val key = existing.uniqueKey
            // Existing entries start in the result, so devices missing from this scan are kept.
            // With markMissingOffline, they stay offline unless the scan refreshes them.
            merged[key] = if (markMissingOffline) existing.copy(isOnline = false) else existing
        }

        discovered.forEach { dev ->
            val existing = currentByKey[dev.uniqueKey] ?: currentByIp[dev.ip]
            if (existing != null) {
                // Drop the old entry if the unique key changed
                if (existing.uniqueKey != dev.uniqueKey) {
                    // Removes the entry under the old key so the device is not listed twice after
                    // its key changes.
                    merged.remove(existing.uniqueKey)
                }
                // Fields that the scan supplies win, while first-seen time and the custom label
                // come from the stored entry. Trust can only be gained here, never lost. Risk
                // level and reasons change only when the scan found open ports, and services are
                // merged without duplicates. A vendor starting with the checked prefix does not
                // replace the stored vendor.
                val refreshed = dev.copy(
                    firstSeenEpochMs = existing.firstSeenEpochMs,
                    lastSeenEpochMs = now,
                    // Preserve curated fields
                    mac = if (dev.mac.isNotBlank()) dev.mac else existing.mac,
                    hostname = if (dev.hostname.isNotBlank()) dev.hostname else existing.hostname,
                    customLabel = existing.customLabel,
                    category = if (dev.category != DeviceCategory.UNKNOWN) dev.category else existing.category,
                    vendor = if (!dev.vendor.startsWith("Không xác định")) dev.vendor else existing.vendor,
                    isTrusted = existing.isTrusted || dev.isGateway || dev.isLocalDevice,
                    openPorts = if (dev.openPorts.isNotEmpty()) dev.openPorts else existing.openPorts,
                    discoveredServices = (existing.discoveredServices + dev.discoveredServices).distinct(),
                    riskLevel = if (dev.openPorts.isNotEmpty()) dev.riskLevel else existing.riskLevel,
                    riskReasons = if (dev.openPorts.isNotEmpty()) dev.riskReasons else existing.riskReasons,
                    rtspUrl = dev.rtspUrl.ifBlank { existing.rtspUrl },
                    onvifEndpoint = dev.onvifEndpoint.ifBlank { existing.onvifEndpoint }
                )
                merged[refreshed.uniqueKey] = refreshed
            } else {
                // A new device is trusted only if it is the gateway, the local device, or found
                // while the registry was empty.
                val newDev = dev.copy(
                    firstSeenEpochMs = now,
                    lastSeenEpochMs = now,
                    isTrusted = dev.isGateway || dev.isLocalDevice || wasEmpty
                )
                merged[newDev.uniqueKey] = newDev
                // Collected here and alerted only after the new list is published.
                if (!wasEmpty && !newDev.isTrusted) {
                    newOnes += newDev
                }
            }
        }

        // Unparseable IPs map to Long.MAX_VALUE, so they sort after all valid IPv4 addresses
        // within the same earlier ties.
        _devices.value = merged.values.sortedWith(
            compareByDescending<NetworkDevice> { it.isGateway }
                .thenByDescending { it.isOnline }
                .thenByDescending { !it.isTrusted }
                .thenByDescending { it.riskLevel.weight }
                .thenBy { ipToLong(it.ip) }
        )

        // One HIGH alert per new untrusted device. Each addAlert saves, and the final save below
        // runs as well.
        newOnes.forEach { dev ->
            addAlert(
                severity = AlertSeverity.HIGH,
                category = AlertCategory.ROGUE_DEVICE,
                title = "Thiết bị mới / chưa cấp phép vào mạng LAN",
                detail = "IP ${dev.ip} • MAC ${dev.mac.ifBlank { "chưa xác định từ Android" }} • Hãng: ${dev.vendor} • Loại: ${dev.category.labelVi}",
                sourceIp = dev.ip
            )
        }
        savePersistedState()
    }

    /**
     * Holds the same lock as upsertDevices, so an edit made during a merge is not overwritten. The
     * transform applies to every device with this IP. No match means no change, but the file is
     * still saved.
     */
    @Synchronized
    fun updateSingleDevice(ip: String, transform: (NetworkDevice) -> NetworkDevice) {
        _devices.update { list -> list.map { if (it.ip == ip) transform(it) else it } }
        savePersistedState()
    }

    fun setDeviceTrusted(ip: String, trusted: Boolean) {
        updateSingleDevice(ip) { it.copy(isTrusted = trusted) }
    }

    fun setDeviceLabel(ip: String, label: String, category: DeviceCategory) {
        updateSingleDevice(ip) {
            // The label is trimmed, and the category is replaced in the same copy.
            it.copy(customLabel = label.trim(), category = category)
        }
    }

    fun saveDeviceCredentials(creds: DeviceCredentials) {
        // Keyed by IP, so saving again for the same IP replaces the earlier entry. The whole map
        // is then written through the vault.
        _credentials.update { current -> current + (creds.ip to creds) }
        vault.saveDeviceCredentials(_credentials.value)
    }

    /**
     * An unknown IP returns a new default entry with an http admin URL for that IP, and that entry
     * is not stored.
     */
    fun getDeviceCredentials(ip: String): DeviceCredentials =
        _credentials.value[ip] ?: DeviceCredentials(ip = ip, webAdminUrl = "http://$ip")

    // ---------------- Packets & traffic ----------------
    fun recordPacket(record: PacketRecord) {
        // The packet count grows for every packet. Bytes count as outbound or inbound only for
        // those two directions; any other direction adds to neither.
        _totalPacketsInspected.update { it + 1 }
        if (record.action == PacketAction.BLOCKED) _totalPacketsBlocked.update { it + 1 }
        if (record.direction == TrafficDirection.OUTBOUND) {
            _totalBytesOut.update { it + record.sizeBytes }
        } else if (record.direction == TrafficDirection.INBOUND) {
            _totalBytesIn.update { it + record.sizeBytes }
        }
        // Builds a new list with the record at index 0 followed by at most MAX_PACKETS - 1 older
        // entries. For example, with 1500 stored, the oldest is dropped and the size stays 1500.
        // The capacity is preset to the final size.
        _packets.update { current ->
            val next = ArrayList<PacketRecord>((current.size + 1).coerceAtMost(MAX_PACKETS))
            next.add(record)
            for (i in 0 until minOf(current.size, MAX_PACKETS - 1)) {
                next.add(current[i])
            }
            next
        }
    }

    fun clearPackets() {
        // The counters are left as they are.
        _packets.value = emptyList()
    }

    fun updateDlpStats(stats: List<DlpDestinationStat>) {
        // Keeps the 100 destinations with the most outbound bytes, largest first.
        _dlpStats.value = stats.sortedByDescending { it.bytesOut }.take(100)
    }

    fun appendTrafficSample(sample: TrafficSample) {
        // Keeps the latest 45 samples, dropping the oldest first. The history lives in memory
        // only.
        _trafficHistory.update { (it + sample).takeLast(45) }
    }

    // ---------------- Firewall rules ----------------
    fun addFirewallRule(type: RuleType, value: String, description: String) {
        val cleaned = value.trim()
        // The trimmed value must be non-empty. A rule with the same type and the same value
        // ignoring case makes this a no-op, even if that rule is disabled.
        if (cleaned.isEmpty()) return
        val exists = _rules.value.any { it.type == type && it.value.equals(cleaned, ignoreCase = true) }
        if (exists) return
        // A blank description becomes the type label plus the value. New rules start enabled and
        // go to the front of the list.
        val rule = FirewallRule(
            id = "rule-" + UUID.randomUUID().toString().take(8),
            type = type,
            value = cleaned,
            enabled = true,
            description = description.ifBlank { "${type.labelVi}: $cleaned" }
        )
        _rules.update { listOf(rule) + it }
        savePersistedState()
    }

    fun toggleFirewallRule(id: String) {
        // An unknown id changes nothing but still saves.
        _rules.update { list -> list.map { if (it.id == id) it.copy(enabled = !it.enabled) else it } }
        savePersistedState()
    }

    fun deleteFirewallRule(id: String) {
        _rules.update { list -> list.filter { it.id != id } }
        savePersistedState()
    }

    fun incrementRuleHit(id: String) {
        // Hit counts change in memory without a save, so they reach disk only with the next save
        // triggered elsewhere.
        _rules.update { list -> list.map { if (it.id == id) it.copy(hitCount = it.hitCount + 1) else it } }
    }

    // ---------------- Alerts ----------------
    fun addAlert(
        severity: AlertSeverity,
        category: AlertCategory,
        title: String,
        detail: String,
        sourceIp: String = "",
        targetIp: String = ""
    ) {
        val now = System.currentTimeMillis()
        // Among the 15 newest alerts, one with the same category, title and source IP that is less
        // than 15000 ms old suppresses this alert. Severity, detail and target are not compared.
        // For example, two identical gateway alerts 10 s apart keep only the first.
        val isDuplicate = _alerts.value.take(15).any {
            it.category == category && it.title == title && it.sourceIp == sourceIp &&
                (now - it.timestampMs) < 15_000
        }
        if (isDuplicate) return
        val alert = SecurityAlert(
            id = "alert-" + UUID.randomUUID().toString().take(8),
            timestampMs = now,
            severity = severity,
            category = category,
            title = title,
            detail = detail,
            sourceIp = sourceIp,
            targetIp = targetIp
        )
        // The new alert goes first, followed by up to 299 older ones, so the list holds at most
        // 300.
        _alerts.update { listOf(alert) + it.take(299) }
        savePersistedState()
    }

    fun acknowledgeAllAlerts() {
        // Marking every alert removes them all from the critical and high counts in
        // computeSecurityScore.
        _alerts.update { list -> list.map { it.copy(acknowledged = true) } }
        savePersistedState()
    }

    fun clearAlerts() {
        _alerts.value = emptyList()
        savePersistedState()
    }

    /** Aggregate security score, clamped to 10..100. */
    fun computeSecurityScore(): Int {
        // Starts at 100 and subtracts 18 per unacknowledged critical alert, 8 per unacknowledged
        // high alert, 10 per online untrusted device, 7 per high- or critical-risk device, 10 per
        // insecure current access point, and 5 when the VPN is off. For example, 1 critical, 2
        // high and 1 untrusted device with the VPN off gives 100 - 18 - 16 - 10 - 5 = 51.
        val critical = _alerts.value.count { !it.acknowledged && it.severity == AlertSeverity.CRITICAL }
        val high = _alerts.value.count { !it.acknowledged && it.severity == AlertSeverity.HIGH }
        val untrusted = _devices.value.count { it.isOnline && !it.isTrusted }
        // Counts risky devices regardless of online state or trust.
        val exposedRisk = _devices.value.count {
            it.riskLevel == RiskLevel.HIGH || it.riskLevel == RiskLevel.CRITICAL
        }
        val insecureWifi = _wifiScan.value.accessPoints.count { it.isCurrentAp && it.isInsecure }
        var score = 100
        score -= critical * 18
        score -= high * 8
        score -= untrusted * 10
        score -= exposedRisk * 7
        score -= insecureWifi * 10
        if (!_vpnRunning.value) score -= 5
        return score.coerceIn(10, 100)
    }

    companion object {
        /**
         * Cap on the in-memory packet list kept by recordPacket.
         */
        private const val MAX_PACKETS = 1500

        /** Dotted IPv4 to a sortable number; Long.MAX_VALUE when not parseable. */
        fun ipToLong(ip: String): Long {
            val parts = ip.split(".")
            // Any input without exactly four parts, such as an IPv6 address, sorts last.
            if (parts.size != 4) return Long.MAX_VALUE
            var value = 0L
            for (p in parts) {
                val octet = p.toLongOrNull() ?: return Long.MAX_VALUE
                // Each part is masked to its low 8 bits, so a part of 256 counts as 0 and -1
                // counts as 255.
                value = (value shl 8) or (octet and 0xFF)
            }
            return value
        }
    }
}
