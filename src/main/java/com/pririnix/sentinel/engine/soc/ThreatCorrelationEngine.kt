/*
 * Merges router DHCP leases into the scanned device list, then scores the network by turning scan,
 * traffic, alert and telemetry inputs into prioritised findings. fuseRouterLeasesIntoDevices
 * returns the merged devices along with a count of devices it added or changed. correlate takes
 * that count as fusedFromRouterCount and copies it into the report unchanged. Each check inside
 * correlate may append one or more findings and add a fixed or capped amount to a shared penalty.
 * That penalty is then turned into a clamped health score, a label and a severity-sorted report.
 */
package com.pririnix.sentinel.engine.soc

import com.pririnix.sentinel.data.OuiDatabase
import com.pririnix.sentinel.engine.dpi.PacketCodec
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.model.CorrelatedFinding
import com.pririnix.sentinel.model.CorrelationReport
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.DhcpLeaseEntry
import com.pririnix.sentinel.model.DlpDestinationStat
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.PingTargetStats
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.SecurityAlert
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.model.WifiScanSnapshot

import java.util.Locale
import kotlin.math.min

/**
 * Holds no fields, so every result depends only on the arguments passed in, except the report
 * timestamp.
 */
object ThreatCorrelationEngine {

    /** Merge router DHCP leases into scan results, filling in unknown MACs, hostnames, vendors and categories. */
    fun fuseRouterLeasesIntoDevices(
        existingDevices: List<NetworkDevice>,
        leases: List<DhcpLeaseEntry>,
        gatewayIp: String,
    ): Pair<List<NetworkDevice>, Int> {
        // With no leases, the caller gets back the same list it passed in and a count of zero.
        if (leases.isEmpty()) return existingDevices to 0

        // If two scanned devices share an IP, associateBy keeps the last one, so the earlier
        // duplicates drop out of the result. The map keeps insertion order, so devices that exist
        // only in leases are appended after the scanned ones.
        val byIp = existingDevices.associateBy { it.ip }.toMutableMap()
        var updatedCount = 0

        leases.forEach { lease ->
            if (lease.ip.isBlank() || lease.ip.count { it == '.' } != 3) return@forEach

            val mac = if (lease.mac.isNotBlank()) OuiDatabase.normalizeMac(lease.mac) else ""
            val (vendor, lookupCategory) = OuiDatabase.lookup(mac)
            // This lookup also finds entries written by earlier leases in the same loop, so a
            // repeated lease IP is merged into the device that the first lease created.
            val existing = byIp[lease.ip]

            if (existing != null) {
                // A MAC already known from the scan always wins, and the lease MAC only fills a
                // blank one.
                val mergedMac = if (existing.mac.isNotBlank() || mac.isBlank()) existing.mac else mac
                // The lease hostname is used only when the scanned one is blank and the lease one
                // is not; otherwise the scanned value, possibly blank, stays.
                val mergedHostname = existing.hostname.ifBlank { lease.hostname.takeIf { it.isNotBlank() } ?: existing.hostname }
                // The vendor is swapped only from a 'Không xác định' value to a lookup result that
                // does not start with that prefix, so a resolved vendor is never overwritten.
                val mergedVendor = if (existing.vendor.startsWith("Không xác định") && !vendor.startsWith("Không xác định")) {
                    vendor
                } else {
                    existing.vendor
                }
                // Category is re-inferred only for UNKNOWN devices, combining the OUI category
                // with the scanned ports, services, merged hostname and whether this IP is the
                // gateway.
                val inferredCategory = if (existing.category == DeviceCategory.UNKNOWN) {
                    OuiDatabase.inferCategoryFromSignals(
                        lookupCategory,
                        existing.openPorts.map { it.port }.toSet(),
                        existing.discoveredServices,
                        mergedHostname,
                        lease.ip == gatewayIp,
                    )
                } else {
                    existing.category
                }
                // Only MAC, hostname or vendor changes are counted. A device whose only change is
                // its category or the added lease service tag is still rewritten but is not
                // counted.
                if (mergedMac != existing.mac || mergedHostname != existing.hostname || mergedVendor != existing.vendor) {
                    updatedCount++
                }
                // The service tag carries the lease status, or "bound" when the status is blank.
                // distinct() stops a repeated lease with the same status from adding the tag
                // twice.
                byIp[lease.ip] = existing.copy(
                    mac = mergedMac,
                    hostname = mergedHostname,
                    vendor = mergedVendor,
                    category = inferredCategory,
                    discoveredServices = (existing.discoveredServices + "Router DHCP Lease (${lease.status.ifBlank { "bound" }})").distinct(),
                )
            } else {
                // Every lease IP that matched no existing device counts as one update.
                updatedCount++
                val cat = OuiDatabase.inferCategoryFromSignals(
                    lookupCategory,
                    emptySet(),
                    listOf("Router DHCP"),
                    lease.hostname,
                    lease.ip == gatewayIp,
                )
                // A device is marked online when the lease status is "bound" in any case, or when
                // the status is blank; any other status makes it offline.
                byIp[lease.ip] = NetworkDevice(
                    ip = lease.ip,
                    mac = mac,
                    hostname = lease.hostname,
                    vendor = vendor,
                    category = cat,
                    isOnline = lease.status.equals("bound", true) || lease.status.isBlank(),
                    isGateway = lease.ip == gatewayIp,
                    discoveredServices = listOf("Router DHCP Lease"),
                )
            }
        }

        // The second value feeds correlate's fusedFromRouterCount.
        return byIp.values.toList() to updatedCount
    }

    /**
     * Builds the report by running independent checks in a fixed order. Each check can append a
     * finding and raise riskPenalty, and the total penalty later decides the score and label.
     */
    fun correlate(
        localNet: LocalNetworkSnapshot,
        wan: WanTelemetry,
        wifiScan: WifiScanSnapshot,
        devices: List<NetworkDevice>,
        alerts: List<SecurityAlert>,
        packets: List<PacketRecord>,
        dlpStats: List<DlpDestinationStat>,
        pingTargets: List<PingTargetStats>,
        activeSite: CompanySiteProfile?,
        fusedFromRouterCount: Int = 0,
    ): CorrelationReport {
        val findings = mutableListOf<CorrelatedFinding>()
        // A non-blank expected SSID in the site profile takes priority over the SSID the device is
        // connected to.
        val targetSsid = activeSite?.expectedSsid?.takeIf { it.isNotBlank() }
            ?: localNet.wifiSsid

        // These counters, along with riskPenalty, are the only state shared by the checks below.
        var evilTwinAps = 0
        var exposedDevices = 0
        var riskPenalty = 0

        // SSID / Evil Twin with site policy
        if (!targetSsid.isNullOrBlank() && wifiScan.accessPoints.size >= 2) {
            val sameSsid = wifiScan.accessPoints.filter { it.ssid.equals(targetSsid, ignoreCase = true) }
            val hasSecure = sameSsid.any { !it.isInsecure }
            val downgradedAps = sameSsid.filter { it.isInsecure }
            // Needs at least one secure and one insecure AP with the same name. For example, one
            // WPA2 AP and two open APs named "Office" give evilTwinAps = 2 and a penalty of +25.
            if (hasSecure && downgradedAps.isNotEmpty()) {
                evilTwinAps = downgradedAps.size
                riskPenalty += 25
                findings += CorrelatedFinding(
                    id = "corr-evil-twin",
                    severity = AlertSeverity.CRITICAL,
                    title = "Nghi vấn Evil Twin / Rogue AP giả mạo SSID '$targetSsid'!",
                    detail = "Phát hiện ${downgradedAps.size} AP trùng tên '$targetSsid' nhưng hạ cấp bảo mật " +
                        "(${downgradedAps.joinToString { "${it.bssid}/${it.securitySummary}" }}) trong khi AP chính đang mã hóa an toàn.",
                    recommendedAction = "Ngắt kết nối ngay, định vị vật lý AP giả theo RSSI mạnh nhất và kiểm tra cổng Switch.",
                )
            }
            // This check is independent of security. At least two distinct resolved vendors on the
            // target SSID add +10, and 'Không xác định' vendors are excluded.
            val vendors = sameSsid.map { it.vendor }.filterNot { it.startsWith("Không xác định") }.distinct()
            if (vendors.size >= 2) {
                findings += CorrelatedFinding(
                    id = "corr-mixed-ap-vendor",
                    severity = AlertSeverity.WARNING,
                    title = "Nhiều hãng AP khác nhau cùng phát SSID '$targetSsid'",
                    detail = "Các hãng phát hiện: ${vendors.joinToString(", ")}. Xác nhận đây là thiết bị công ty hay AP cắm trái phép.",
                    recommendedAction = "Đối chiếu BSSID với danh sách AP đã duyệt trong hệ thống quản trị.",
                )
                riskPenalty += 10
            }
        }

        // Exposed devices pushing WAN traffic
        val externalPackets = packets.filter { !PacketCodec.isPrivateOrLanIp(it.dstIp) && it.dstIp != "COLLECTOR" }
        // A packet counts only if its destination is not private or LAN and is not the literal
        // "COLLECTOR". Grouping by source IP lets each device's outbound flows be found directly.
        val exposedSenders = externalPackets.groupBy { it.srcIp }
        // Only devices rated HIGH or above are checked. Each one with outbound traffic adds +18
        // with no cap, so five such devices alone contribute 90.
        devices.filter { it.riskLevel.weight >= RiskLevel.HIGH.weight }.forEach { dev ->
            val sends = exposedSenders[dev.ip].orEmpty()
            if (sends.isNotEmpty()) {
                exposedDevices++
                riskPenalty += 18
                // Lists up to three distinct destinations, using the SNI or host when known and
                // dstIp:dstPort otherwise.
                val hosts = sends.map { it.hostOrSni.ifBlank { "${it.dstIp}:${it.dstPort}" } }.distinct().take(3)
                findings += CorrelatedFinding(
                    id = "corr-exposed-out-${dev.ip}",
                    severity = AlertSeverity.CRITICAL,
                    title = "Thiết bị có lỗ hổng (${dev.displayName}) đang gửi lưu lượng ra WAN!",
                    detail = "IP ${dev.ip} (${dev.category.labelVi}) mở cổng rủi ro [${dev.openPorts.filter { it.risk.weight >= RiskLevel.HIGH.weight }.joinToString { "${it.port}/${it.service}" }}] " +
                        "đồng thời gửi ${sends.size} luồng ra: ${hosts.joinToString(", ")}.",
                    recommendedAction = "Tách VLAN cô lập Internet cho thiết bị (đặc biệt Camera/NVR/DB) hoặc chặn IP đích trên Router.",
                    affectedIps = listOf(dev.ip),
                )
            }
        }

        // Camera hardening
        val insecureCams = devices.filter {
            it.category == DeviceCategory.CAMERA_NVR &&
                it.openPorts.any { p -> p.port in setOf(23, 554, 34567, 80) }
        }
        if (insecureCams.isNotEmpty()) {
            // Adds 5 per exposed camera, capped at 15: two cameras add 10, and four add 15.
            riskPenalty += min(15, insecureCams.size * 5)
            findings += CorrelatedFinding(
                id = "corr-cam-hardening",
                severity = AlertSeverity.HIGH,
                title = "${insecureCams.size} Camera/NVR mở cổng quản trị/RTSP dễ bị tấn công",
                detail = "IPs: ${insecureCams.joinToString { it.ip }} mở Telnet/HTTP/RTSP/XMeye. Cần kiểm tra xác thực Digest & chặn chiều ra WAN.",
                recommendedAction = "Mở tab Camera ONVIF trong chi tiết từng thiết bị để test luồng RTSP không mật khẩu và đặt vào VLAN Camera riêng.",
                affectedIps = insecureCams.map { it.ip },
            )
        }

        // Rogue / untrusted active devices
        val rogueDevices = devices.filter { it.isOnline && !it.isTrusted }
        // Any online device not marked trusted counts. Each adds 8, capped at 20: two devices add
        // 16, and three or more add 20.
        if (rogueDevices.isNotEmpty()) {
            riskPenalty += min(20, rogueDevices.size * 8)
            findings += CorrelatedFinding(
                id = "corr-rogues",
                severity = AlertSeverity.HIGH,
                title = "${rogueDevices.size} thiết bị lạ / chưa cấp phép đang Online trong LAN",
                detail = rogueDevices.take(5).joinToString(" • ") { "${it.ip} (${it.vendor})" },
                recommendedAction = "Xác minh chủ sở hữu hoặc dùng MikroTik API chặn ngay trong Address-List.",
                affectedIps = rogueDevices.map { it.ip },
            )
        }

        // ARP spoofing / DNS integrity
        val arpAlerts = alerts.filter { !it.acknowledged && it.category == AlertCategory.ARP_SPOOF }
        // Acknowledged ARP alerts are ignored. Unacknowledged ARP alerts and a failed DNS check
        // share one finding and one flat +25, even when both occur.
        if (arpAlerts.isNotEmpty() || !wan.dnsIntegrityOk) {
            riskPenalty += 25
            findings += CorrelatedFinding(
                id = "corr-mitm-dns",
                severity = AlertSeverity.CRITICAL,
                title = "Nghi vấn can thiệp lớp mạng (ARP Spoof / DNS Hijack)",
                detail = buildString {
                    if (arpAlerts.isNotEmpty()) append("Phát hiện ${arpAlerts.size} cảnh báo đổi MAC Gateway. ")
                    if (!wan.dnsIntegrityOk) append("DNS bất thường: ${wan.dnsIntegrityNote}")
                },
                recommendedAction = "Bật ARP Inspection / DHCP Snooping trên Switch, cố định Static ARP Gateway và kiểm tra cấu hình DNS Router.",
            )
        }

        // DLP
        val dlpRisk = dlpStats.filter { it.flaggedExfil }
        // Only destinations already flagged as exfiltration are counted. Any number of them adds a
        // flat +20, and the detail text shows at most four.
        if (dlpRisk.isNotEmpty()) {
            riskPenalty += 20
            findings += CorrelatedFinding(
                id = "corr-dlp-exfil",
                severity = AlertSeverity.CRITICAL,
                title = "Phát hiện ${dlpRisk.size} đích WAN có lưu lượng đẩy ra vượt ngưỡng DLP",
                detail = dlpRisk.take(4).joinToString(" • ") { "${it.destination} (${it.bytesOut / 1024 / 1024} MB OUT)" },
                recommendedAction = "Kiểm tra gói tin chi tiết, xuất file .pcap mở bằng Wireshark và thêm luật chặn IP/Domain nếu trái phép.",
                affectedIps = dlpRisk.map { it.ip },
            )
        }

        // WAN quality
        val poorWan = pingTargets.filter { it.sent >= 3 && (it.lossPercent >= 10.0 || it.jitterMs >= 45.0) }
        // A ping target counts only after at least three probes, with loss of at least 10% or
        // jitter of at least 45 ms. Locale.US keeps a decimal point in the text whatever the
        // device locale is.
        if (poorWan.isNotEmpty()) {
            riskPenalty += 10
            findings += CorrelatedFinding(
                id = "corr-wan-sla",
                severity = AlertSeverity.WARNING,
                title = "Chất lượng đường truyền LAN/WAN suy giảm (${poorWan.size} mục tiêu)",
                detail = poorWan.joinToString(" • ") { "${it.label}: Loss ${"%.1f".format(Locale.US, it.lossPercent)}%, Jitter ${"%.1f".format(Locale.US, it.jitterMs)}ms" },
                recommendedAction = "Chạy Traceroute xác định hop nghẽn cổ chai và kiểm tra tải CPU/Interface trên Router chính.",
            )
        }

        // Wi-Fi congestion
        val congested = wifiScan.congestion.filter { it.apCount + it.overlappingCount >= 6 }
        // A channel is crowded when its own APs plus overlapping APs reach six, for example 4 + 2.
        // Any number of crowded channels adds only +5.
        if (congested.isNotEmpty()) {
            riskPenalty += 5
            findings += CorrelatedFinding(
                id = "corr-wifi-rf",
                severity = AlertSeverity.INFO,
                title = "Nhiễu & chồng kênh Wi-Fi nặng trên ${congested.size} kênh",
                detail = "Nên chuyển AP 2.4GHz sang kênh ${wifiScan.recommended24Channel} và 5GHz sang kênh ${wifiScan.recommended5Channel}.",
                recommendedAction = "Mở AI SOC chế độ 'Wi-Fi / Roaming' để lập kế hoạch phân kênh toàn văn phòng.",
            )
        }

        // For example, an evil twin (25), three rogue devices (20) and an ARP alert (25) give 100
        // − 70 = 30. Penalties of 90 or more all floor at 10.
        val score = (100 - riskPenalty).coerceIn(10, 100)
        // A total penalty of 12 or less keeps the top label. For example, one WAN quality finding
        // (10) scores 90, and adding a mixed-vendor finding (10) drops the score to 80, the second
        // band.
        val level = when {
            score >= 88 -> "An toàn cao"
            score >= 70 -> "Ổn định — Có lưu ý"
            score >= 45 -> "Cảnh báo Rủi ro"
            else -> "Báo động An ninh!"
        }

        // The sort depends on the declaration order of AlertSeverity, with higher ordinals first.
        // The sort is stable, so findings with equal severity keep the order they were added in.
        return CorrelationReport(
            generatedAtMs = System.currentTimeMillis(),
            healthScore = score,
            threatLevelLabel = level,
            findings = findings.sortedByDescending { it.severity.ordinal },
            evilTwinCount = evilTwinAps,
            exposedOutboundCount = exposedDevices,
            fusedFromRouterCount = fusedFromRouterCount,
        )
    }
}
