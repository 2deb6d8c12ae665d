/*
 * Turns the repository's current state into Markdown text and saves it as a new file. Each export
 * method reads the values it needs, builds the whole document in memory with buildString, and
 * hands it to write, which creates the exports directory when it is missing and names the file
 * from a prefix plus the local time to the second. Timestamps inside the reports go through stamp,
 * in the device's default time zone. Free text placed in table rows goes through cell, so a pipe
 * or newline cannot break the table layout.
 */
package com.pririnix.sentinel.engine.soc

import android.content.Context
import com.pririnix.sentinel.data.SentinelRepository
import com.pririnix.sentinel.model.AlertCategory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Markdown reports built from the repository's current state, written under filesDir/exports
 * (the FileProvider's "exports" path) so they can be shared.
 */
object ReportExporter {

    /** Full security audit: network, WAN, correlation, devices, alerts, firewall rules, DLP. */
    fun exportAuditReport(context: Context, repo: SentinelRepository): File {
        // These snapshots are read once, before any text is built, so every section that uses them
        // sees the same values; firewall rules and DLP statistics are read later, when their own
        // sections are written.
        val net = repo.localNetwork.value
        val wan = repo.wanTelemetry.value
        val corr = repo.correlationReport.value
        val devices = repo.devices.value
        val alerts = repo.alerts.value
        val md = buildString {
            appendLine("# NetSentinel OS – Báo cáo kiểm toán bảo mật")
            appendLine()
            appendLine("- Thời điểm: ${stamp(System.currentTimeMillis())}")
            // The branch line is written only when activeSite returns a site; otherwise the header
            // goes straight to the scores.
            repo.activeSite()?.let { appendLine("- Chi nhánh: ${it.name}") }
            appendLine("- Điểm bảo mật: ${repo.computeSecurityScore()}/100 • Sức khỏe tương quan: ${corr.healthScore}/100 (${corr.threatLevelLabel})")
            appendLine()
            appendLine("## Mạng nội bộ")
            // When disconnected, the not-connected text takes the place of the transport type, but
            // the interface name is still appended after it.
            appendLine("- Kết nối: ${if (net.isConnected) net.transportType else "Không kết nối"} ${net.interfaceName}")
            appendLine("- IP: ${net.localIp} • Subnet: ${net.subnetCidr} • Gateway: ${net.gatewayIp} (${net.gatewayMac.ifBlank { "?" }})")
            appendLine("- DNS: ${net.dnsServers.joinToString(", ").ifBlank { "—" }} • Wi-Fi: ${net.wifiSsid.ifBlank { "—" }} ${net.wifiBssid}")
            appendLine()
            appendLine("## WAN")
            appendLine("- IP công cộng: ${wan.publicIp} • ISP: ${wan.isp} • ASN: ${wan.asn} • ${wan.city}, ${wan.country}")
            appendLine("- DNS toàn vẹn: ${if (wan.dnsIntegrityOk) "OK" else "BẤT THƯỜNG"} (${wan.dnsIntegrityNote})")
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 12.36
            // Mbps prints as 12.4 and never as 12,4.
            appendLine("- Tốc độ: ↓ ${"%.1f".format(Locale.US, wan.downloadMbps)} Mbps / ↑ ${"%.1f".format(Locale.US, wan.uploadMbps)} Mbps")
            appendLine()
            appendLine("## Phát hiện tương quan (${corr.findings.size})")
            // The recommended action is appended after an arrow only when it is not blank, so a
            // finding without one ends at its detail.
            corr.findings.forEach { f ->
                appendLine("- **[${f.severity.labelVi}] ${f.title}**: ${f.detail}" + if (f.recommendedAction.isNotBlank()) " → ${f.recommendedAction}" else "")
            }
            appendLine()
            appendLine("## Thiết bị (${devices.size})")
            // The header and separator fix nine columns, and each device row below must emit
            // exactly nine cells in the same order. Only the display name and vendor pass through
            // cell; the other values are written as they are.
            appendLine("| IP | MAC | Tên | Hãng | Loại | Trạng thái | Tin cậy | Rủi ro | Cổng mở |")
            appendLine("|---|---|---|---|---|---|---|---|---|")
            devices.forEach { d ->
                appendLine(
                    "| ${d.ip} | ${d.mac.ifBlank { "—" }} | ${cell(d.displayName)} | ${cell(d.vendor)} | ${d.category.labelVi} | " +
                        "${if (d.isOnline) "Online" else "Offline"} | ${if (d.isTrusted) "Có" else "Không"} | ${d.riskLevel.labelVi} | " +
                        "${d.openPorts.joinToString(", ") { "${it.port}/${it.service}" }.ifBlank { "—" }} |"
                )
            }
            // Risk reasons follow the whole table as one subsection per device, and only devices
            // with at least one reason get a subsection.
            devices.filter { it.riskReasons.isNotEmpty() }.forEach { d ->
                appendLine()
                appendLine("### Rủi ro ${d.ip} (${cell(d.displayName)})")
                d.riskReasons.forEach { appendLine("- $it") }
            }
            appendLine()
            appendLine("## Cảnh báo bảo mật (${alerts.size})")
            // The source address is added only when it is not blank, and the check mark only for
            // acknowledged alerts.
            alerts.forEach { a ->
                appendLine("- ${stamp(a.timestampMs)} **[${a.severity.labelVi}] ${a.category.labelVi}: ${a.title}** – ${a.detail}" +
                    (if (a.sourceIp.isNotBlank()) " (nguồn ${a.sourceIp})" else "") + if (a.acknowledged) " ✓" else "")
            }
            appendLine()
            appendLine("## Luật tường lửa")
            // Enabled rules render as a checked Markdown task box and disabled ones as an empty
            // box, followed by the rule type's enum name and its hit count.
            repo.rules.value.forEach { r ->
                appendLine("- [${if (r.enabled) "x" else " "}] ${r.type.name} `${r.value}` – ${r.description} (${r.hitCount} lần)")
            }
            val dlp = repo.dlpStats.value
            // With no DLP statistics the section, heading included, is left out entirely.
            if (dlp.isNotEmpty()) {
                appendLine()
                appendLine("## DLP – đích dữ liệu ra")
                dlp.forEach { s ->
                    appendLine("- ${s.destination} (${s.ip}): ↑ ${s.bytesOut} B / ↓ ${s.bytesIn} B, ${s.packetCount} gói" + if (s.flaggedExfil) " ⚠ nghi rò rỉ" else "")
                }
            }
        }
        return write(context, "NetSentinel_Audit", md)
    }

    /** SLA evidence: WAN figures and ping target statistics, with the operator's note. */
    fun exportSlaArtifact(context: Context, repo: SentinelRepository, note: String): File {
        val wan = repo.wanTelemetry.value
        val md = buildString {
            appendLine("# NetSentinel OS – Bằng chứng SLA đường truyền")
            appendLine()
            appendLine("- Thời điểm: ${stamp(System.currentTimeMillis())}")
            appendLine("- IP công cộng: ${wan.publicIp} • ISP: ${wan.isp} • ASN: ${wan.asn}")
            appendLine("- Tốc độ đo: ↓ ${"%.1f".format(Locale.US, wan.downloadMbps)} Mbps / ↑ ${"%.1f".format(Locale.US, wan.uploadMbps)} Mbps (${wan.speedTestStatus})")
            appendLine("- DNS toàn vẹn: ${if (wan.dnsIntegrityOk) "OK" else "BẤT THƯỜNG"} (${wan.dnsIntegrityNote})")
            // The note section, heading included, appears only for a non-blank note, and the note
            // is written trimmed.
            if (note.isNotBlank()) {
                appendLine()
                appendLine("## Ghi chú")
                appendLine(note.trim())
            }
            appendLine()
            appendLine("## Giám sát ping")
            appendLine("| Mục tiêu | Host | Gửi | Mất | Mất % | Min | TB | Max | Jitter |")
            appendLine("|---|---|---|---|---|---|---|---|---|")
            // Loss, average RTT and jitter are printed with one decimal; sent, lost, min and max
            // RTT are written as they are.
            repo.pingTargets.value.forEach { t ->
                appendLine(
                    "| ${cell(t.label)} | ${t.host} | ${t.sent} | ${t.lost} | ${"%.1f".format(Locale.US, t.lossPercent)} | " +
                        "${t.minRttMs} ms | ${"%.1f".format(Locale.US, t.avgRttMs)} ms | ${t.maxRttMs} ms | ${"%.1f".format(Locale.US, t.jitterMs)} ms |"
                )
            }
            // takeIf turns an empty list into null, so the outage section is written only when at
            // least one WAN_OUTAGE alert exists.
            repo.alerts.value.filter { it.category == AlertCategory.WAN_OUTAGE }.takeIf { it.isNotEmpty() }?.let { outages ->
                appendLine()
                appendLine("## Sự cố WAN")
                outages.forEach { appendLine("- ${stamp(it.timestampMs)} ${it.title}: ${it.detail}") }
            }
        }
        return write(context, "NetSentinel_SLA", md)
    }

    /**
     * Files land in filesDir/exports as prefix_yyyyMMdd_HHmmss.md in local time. mkdirs does
     * nothing harmful when the directory already exists, and writeText replaces any file that has
     * the same name.
     */
    private fun write(context: Context, prefix: String, text: String): File {
        val dir = File(context.filesDir, "exports").apply { mkdirs() }
        val name = "${prefix}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.md"
        return File(dir, name).apply { writeText(text) }
    }

    /**
     * Formats epoch milliseconds in the default time zone; a fresh SimpleDateFormat per call means
     * no formatter instance is shared between threads.
     */
    private fun stamp(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ms))

    /** Keeps a table cell on one line and its pipes literal. */
    private fun cell(s: String) = s.replace("|", "\\|").replace("\n", " ")
}
