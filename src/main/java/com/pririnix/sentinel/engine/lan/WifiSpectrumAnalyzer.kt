/*
 * Turns a live Wi-Fi scan into a snapshot of nearby access points with channel advice, running the
 * whole scan on Dispatchers.IO. The scan checks permissions, asks WifiManager for a fresh scan,
 * and reads whatever results Android returns. Each ScanResult becomes a WifiApRecord with an
 * uppercase BSSID, a vendor, band, channel, width and security class. The records are then
 * deduplicated, and the survivors are scored to pick the least congested 2.4 GHz and 5 GHz
 * channels. The object keeps no state, so each public helper can also be called on its own.
 */
package com.pririnix.sentinel.engine.lan

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.pririnix.sentinel.data.OuiDatabase
import com.pririnix.sentinel.model.ChannelCongestionInfo
import com.pririnix.sentinel.model.WifiApRecord
import com.pririnix.sentinel.model.WifiScanSnapshot
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WifiSpectrumAnalyzer {

    /**
     * Scans nearby Wi-Fi access points and returns a snapshot with channel congestion analysis.
     * [WifiScanSnapshot.permissionGranted] is false when the OS blocks access to scan results;
     * [WifiScanSnapshot.isStaleWarning] is true when only cached results could be returned.
     */
    @SuppressLint("MissingPermission")
    suspend fun scanWifiEnvironment(
        context: Context,
        currentBssid: String = ""
    ): WifiScanSnapshot = withContext(Dispatchers.IO) {
        // Without either location or nearby Wi-Fi permission, report the block instead of scanning.
        val hasFineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // The nearby-Wi-Fi permission only exists from API 33, so on older versions this is true
        // and the early return below never fires.
        val hasNearbyWifi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.NEARBY_WIFI_DEVICES
            ) == PackageManager.PERMISSION_GRANTED
        } else true

        // Holding either permission is enough to go on; a later OS denial is caught when results
        // are read.
        if (!hasFineLocation && !hasNearbyWifi) {
            return@withContext WifiScanSnapshot(
                scannedAtMs = System.currentTimeMillis(),
                permissionGranted = false,
                statusNote = "Chưa cấp quyền Vị trí / Thiết bị Wi-Fi lân cận — dữ liệu quét AP bị giới hạn bởi Android (các tính năng khác vẫn hoạt động bình thường)."
            )
        }

        val appContext = context.applicationContext
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return@withContext WifiScanSnapshot(statusNote = "Thiết bị không có WifiManager")

        // startScan returns false when throttled, and runCatching also maps any exception to
        // false. Results are read anyway, so a false here only marks the snapshot stale.
        val scanRequested = runCatching { wifiManager.startScan() }.getOrDefault(false)
        val rawResults = try {
            wifiManager.scanResults ?: emptyList()
        } catch (e: SecurityException) {
            return@withContext WifiScanSnapshot(
                scannedAtMs = System.currentTimeMillis(),
                permissionGranted = false,
                statusNote = "Hệ thống từ chối truy cập Wi-Fi ScanResults — hãy cấp quyền Vị trí + bật GPS/Location trên Android."
            )
        }

        // Taken after the results are read, so this is the processing time, not the radio scan
        // time.
        val capturedAt = System.currentTimeMillis()
        val processed = rawResults.map { result ->
            val ssidClean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // WifiSsid.toString wraps UTF-8 names in double quotes, and trim strips them.
                result.wifiSsid?.toString()?.trim('"') ?: ""
            } else {
                // The legacy field is used as is, with no trimming.
                @Suppress("DEPRECATION")
                result.SSID ?: ""
            }
            // Uppercasing keeps dedup keys and the OUI lookup case-consistent. A missing BSSID
            // becomes empty, and dedup then falls back to a composite key.
            val bssidUpper = (result.BSSID ?: "").uppercase()
            // Only the first element of the lookup pair is kept.
            val vendorResolved = OuiDatabase.lookup(bssidUpper).first
            val (band, channelDerived) = frequencyToBandAndChannel(result.frequency)
            // 80+80 MHz counts as 160 total. Any unrecognised width value falls back to 20, so it
            // never counts as a 5 GHz overlapper.
            val widthMhz = when (result.channelWidth) {
                ScanResult.CHANNEL_WIDTH_20MHZ -> 20
                ScanResult.CHANNEL_WIDTH_40MHZ -> 40
                ScanResult.CHANNEL_WIDTH_80MHZ -> 80
                ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
                else -> 20
            }
            val capabilitiesStr = result.capabilities ?: ""
            val (securityName, isInsecure) = classifyWifiSecurity(capabilitiesStr)
            WifiApRecord(
                ssid = ssidClean,
                bssid = bssidUpper,
                vendor = vendorResolved,
                rssiDbm = result.level,
                frequencyMhz = result.frequency,
                channel = channelDerived,
                band = band,
                channelWidthMhz = widthMhz,
                capabilities = capabilitiesStr,
                securitySummary = securityName,
                isInsecure = isInsecure,
                isCurrentAp = currentBssid.isNotBlank() && bssidUpper.equals(currentBssid, ignoreCase = true)
            )
        }

        // Deduplicate by BSSID, keeping the strongest signal.
        val dedupedAps = deduplicateAccessPoints(processed)
        // This runs on the deduplicated list so a repeated BSSID is not counted twice.
        val (congestionInfo, best24, best5) = analyzeChannelOverlap(dedupedAps)
        // The empty check comes first, so zero APs wins over the cached-data message even when the
        // scan was throttled.
        val statusMessage = when {
            dedupedAps.isEmpty() -> "Android trả về 0 AP (kiểm tra đã bật Wi-Fi và Dịch vụ Vị trí/GPS trên máy chưa)."
            !scanRequested -> "Đang hiển thị dữ liệu Wi-Fi cache từ Android (bị giới hạn tần suất quét 4 lần/2 phút) — ${dedupedAps.size} AP."
            else -> "Quét trực tiếp thành công: ${dedupedAps.size} AP (${dedupedAps.count { it.isInsecure }} AP bảo mật yếu/Mở)."
        }

        WifiScanSnapshot(
            scannedAtMs = capturedAt,
            isStaleWarning = !scanRequested,
            statusNote = statusMessage,
            accessPoints = dedupedAps,
            congestion = congestionInfo,
            recommended24Channel = best24,
            recommended5Channel = best5
        )
    }

    /**
     * Sorting by RSSI first makes the first record seen per key the strongest, e.g. -50 beats -70
     * for the same BSSID. The sort is stable, so on ties the earlier input wins. LinkedHashMap
     * keeps that order, so the output is strongest first.
     */
    fun deduplicateAccessPoints(raw: List<WifiApRecord>): List<WifiApRecord> {
        val map = LinkedHashMap<String, WifiApRecord>()
        raw.sortedByDescending { it.rssiDbm }.forEach { ap ->
            val key = ap.bssid.ifBlank { "${ap.ssid}_${ap.frequencyMhz}_${ap.channel}" }
            if (!map.containsKey(key)) {
                map[key] = ap
            }
        }
        return map.values.toList()
    }

    /**
     * Frequency-to-band-channel mapping handling 2.4 GHz, 5 GHz, and 6 GHz bands.
     */
    fun frequencyToBandAndChannel(freqMhz: Int): Pair<String, Int> {
        return when {
            freqMhz == 2484 -> "2.4 GHz" to 14
            freqMhz in 2412..2472 -> "2.4 GHz" to ((freqMhz - 2407) / 5)
            freqMhz in 5160..5885 -> "5 GHz" to ((freqMhz - 5000) / 5)
            freqMhz in 5955..7115 -> "6 GHz" to ((freqMhz - 5950) / 5)
            else -> "Khác" to 0
        }
    }

    /**
     * The first match wins, and "WPA2" is tested before the bare "WPA" it contains.
     * "[RSN-PSK-CCMP][WPS]" gives WPA2 + WPS, flagged insecure. A mixed "[WPA2-PSK][RSN-SAE]"
     * counts as WPA3. An empty string or "[ESS]" counts as open.
     */
    fun classifyWifiSecurity(capabilities: String): Pair<String, Boolean> {
        val caps = capabilities.uppercase()
        return when {
            caps.contains("SAE") || caps.contains("WPA3") -> "WPA3 (Mạnh)" to false
            caps.contains("WPA2") && caps.contains("EAP") -> "WPA2-Enterprise" to false
            caps.contains("WPA2") || caps.contains("RSN") -> {
                if (caps.contains("WPS")) "WPA2 + WPS (Nên tắt WPS)" to true
                else "WPA2-PSK" to false
            }
            caps.contains("WPA") -> "WPA cũ (Yếu)" to true
            caps.contains("WEP") -> "WEP (Rất yếu - Dễ phá)" to true
            else -> "OPEN (Không mã hóa!)" to true
        }
    }

    /**
     * The Triple holds the congestion rows, the best 2.4 GHz channel and the best 5 GHz channel. A
     * lower score is better.
     */
    fun analyzeChannelOverlap(aps: List<WifiApRecord>): Triple<List<ChannelCongestionInfo>, Int, Int> {
        val result = mutableListOf<ChannelCongestionInfo>()
        
        // 1. Analyze 2.4 GHz (Channels 1, 6, 11 are non-overlapping in standard 20MHz width)
        val ap24 = aps.filter { it.band == "2.4 GHz" && it.channel in 1..14 }
        var best24 = 1
        var minScore24 = Int.MAX_VALUE

        listOf(1, 6, 11).forEach { ch ->
            val exact = ap24.count { it.channel == ch }
            // Neighbouring APs within +/- 1..3 channels overlap this channel
            val overlapping = ap24.count { it.channel != ch && abs(it.channel - ch) in 1..3 }
            // Unlike the overlap count, this includes APs on the candidate channel itself.
            val within3 = ap24.filter { abs(it.channel - ch) <= 3 }
            // With no nearby AP the -100 default adds 0 to the score.
            val maxRssi = within3.maxOfOrNull { it.rssiDbm } ?: -100
            
            result.add(ChannelCongestionInfo("2.4 GHz", ch, exact, overlapping, maxRssi))
            // Score metric combining active exact AP counts plus neighbor RF power pressure
            val score = (exact * 10) + (overlapping * 6) + ((maxRssi + 100) / 8)
            // The strict < keeps the earlier channel on ties, so an empty band recommends 1.
            if (score < minScore24) {
                minScore24 = score
                best24 = ch
            }
        }

        // 2. Analyze 5 GHz (Channels are spaced 4 channel numbers apart: 36, 40, 44, 48, 149, 153, 157...)
        val ap5 = aps.filter { it.band == "5 GHz" && it.channel > 0 }
        var best5 = 36
        var minScore5 = Int.MAX_VALUE

        // Only these eight channels can be recommended. APs on other channels still count as
        // overlap when within 4, e.g. a 40 MHz AP on 52 overlaps 48.
        listOf(36, 40, 44, 48, 149, 153, 157, 161).forEach { ch ->
            val exact = ap5.count { it.channel == ch }
            // Neighbours within 4 channel numbers using 40 MHz or wider overlap this channel
            val overlapping = ap5.count { it.channel != ch && abs(it.channel - ch) <= 4 && it.channelWidthMhz >= 40 }
            // Unlike 2.4 GHz, only APs exactly on the candidate channel set the signal term.
            val maxRssi = ap5.filter { it.channel == ch }.maxOfOrNull { it.rssiDbm } ?: -100
            // Every candidate is scored, but rows exist only for busy ones or the four anchors. So
            // 40 can be recommended with no row when 36 is busy and 40 is empty.
            if (exact > 0 || ch in listOf(36, 44, 149, 157)) {
                result.add(ChannelCongestionInfo("5 GHz", ch, exact, overlapping, maxRssi))
            }
            // Example: channel 36 with 1 exact AP at -60 and one 40 MHz neighbour on 40 scores
            // 10+5+40/10 = 19.
            val score = (exact * 10) + (overlapping * 5) + ((maxRssi + 100) / 10)
            if (score < minScore5) {
                minScore5 = score
                best5 = ch
            }
        }

        return Triple(result, best24, best5)
    }
}
