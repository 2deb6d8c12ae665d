/*
 * Checks a connection's destination IP, port and host name against firewall rules, keeps in-memory
 * outbound and inbound byte totals per destination to raise data-leak alerts, and flags source IPs
 * that hit many ports within a few seconds. evaluateRules relies on the companion matchers.
 * recordFlowTraffic and snapshotDlpStats share flowMap, and each entry is locked on its own so
 * updates and snapshots do not interleave mid-write. checkPortScanBurst keeps separate per-source
 * state, and reset empties both maps.
 */
package com.pririnix.sentinel.engine.dpi

import com.pririnix.sentinel.model.DlpDestinationStat
import com.pririnix.sentinel.model.FirewallRule
import com.pririnix.sentinel.model.RuleType
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Bộ máy kiểm tra tường lửa + chống rò rỉ dữ liệu (DLP) theo từng đích đến.
 *
 * Tất cả dữ liệu giữ trong RAM. Khi app đóng, toàn bộ thống kê biến mất.
 */
class FirewallDlpEngine {

    /**
     * Result of evaluateRules; a non-blocking result carries a null rule and an empty reason.
     */
    data class RuleMatch(
        val blocked: Boolean,
        val matchedRule: FirewallRule? = null,
        val reason: String = ""
    )

    data class DlpEvent(
        val destination: String,
        val ip: String,
        val bytesOut: Long,
        val reason: String
    )

    /**
     * Counters for one destination IP; destination is overwritten by the latest non-blank host,
     * and alerted latches once set.
     */
    private data class MutableFlowStats(
        var destination: String,
        val ip: String,
        var bytesOut: Long = 0,
        var bytesIn: Long = 0,
        var packets: Long = 0,
        var alerted: Boolean = false,
        var lastSeenMs: Long = System.currentTimeMillis()
    )

    /**
     * Keyed by destination IP only, so several host names on one IP share an entry; entries are
     * removed only by reset.
     */
    private val flowMap = ConcurrentHashMap<String, MutableFlowStats>()
    /**
     * Per source IP, a list of (timestamp ms, port) pairs covering roughly the last 5 seconds.
     */
    private val recentPortsBySrc = ConcurrentHashMap<String, MutableList<Pair<Long, Int>>>()

    /**
     * Rules are tried in list order and the first enabled match wins, so order sets priority; with
     * no match the result is not blocked.
     */
    fun evaluateRules(rules: List<FirewallRule>, dstIp: String, dstPort: Int, hostOrSni: String): RuleMatch {
        for (rule in rules) {
            if (!rule.enabled) continue

            when (rule.type) {
                RuleType.BLOCK_IP -> if (matchesIpOrCidr(rule.value, dstIp)) {
                    return RuleMatch(true, rule, "Chặn bởi luật IP/CIDR ${rule.value}: ${rule.description}")
                }
                RuleType.BLOCK_DOMAIN -> {
                    // A blank host or SNI can never match a domain rule.
                    if (hostOrSni.isNotBlank() && matchesDomain(rule.value, hostOrSni)) {
                        return RuleMatch(true, rule, "Chặn bởi luật tên miền ${rule.value}: ${rule.description}")
                    }
                }
                RuleType.BLOCK_PORT -> if (matchesPort(rule.value, dstPort)) {
                    return RuleMatch(true, rule, "Chặn bởi luật cổng ${rule.value}: ${rule.description}")
                }
            }
        }
        return RuleMatch(false)
    }

    /**
     * Ghi lại bytes bên ngoài vừa truyền cho một flow. Trả về cảnh báo DLP mới nếu ngưỡng
     * bị vượt — nếu không trả về null. Mỗi flow chỉ nhận MỘT cảnh báo để tránh ngập UI/log.
     */
    fun recordFlowTraffic(
        dstIp: String,
        hostOrSni: String,
        bytesOut: Long,
        bytesIn: Long,
        thresholdMb: Int
    ): DlpEvent? {
        // LAN or private destinations are neither counted nor alerted on.
        if (PacketCodec.isPrivateOrLanIp(dstIp)) return null

        val now = System.currentTimeMillis()
        val stats = flowMap.computeIfAbsent(dstIp) {
            MutableFlowStats(destination = hostOrSni.ifBlank { dstIp }, ip = dstIp, lastSeenMs = now)
        }

        // computeIfAbsent only makes creation atomic; the read-modify-write updates below need
        // this lock against concurrent callers and snapshots.
        synchronized(stats) {
            if (hostOrSni.isNotBlank()) stats.destination = hostOrSni
            stats.bytesOut += bytesOut
            stats.bytesIn += bytesIn
            stats.packets++
            stats.lastSeenMs = now

            // Long arithmetic avoids Int overflow; for example 50 MB becomes 52,428,800 bytes, and
            // a threshold of 0 alerts on the first recorded traffic.
            val thresholdBytes = thresholdMb * 1024L * 1024L
            // Ít nhất 5 MB gửi ra và gấp hơn 5 lần lượng nhận về
            val abnormalRatio = stats.bytesOut >= 5L * 1024L * 1024L &&
                stats.bytesOut > (stats.bytesIn + 1024L) * 5L

            // Ratio example: 6 MB out against 100 KB in gives (102,400 + 1,024) × 5 = 517,120,
            // which is less than 6,291,456, so the ratio is abnormal. After one alert this entry
            // stays silent until reset.
            val shouldAlert = !stats.alerted && (stats.bytesOut >= thresholdBytes || abnormalRatio)
            if (!shouldAlert) return null

            stats.alerted = true
            val mb = String.format(Locale.US, "%.2f", stats.bytesOut / (1024.0 * 1024.0))
            // When both conditions hold, the threshold wording is used.
            val reason = if (stats.bytesOut >= thresholdBytes) {
                "Vượt ngưỡng DLP ${thresholdMb}MB gửi ra ngoài (${mb} MB tới ${stats.destination})"
            } else {
                "Tỷ lệ đẩy dữ liệu ra WAN bất thường (${mb} MB out vs ${stats.bytesIn / 1024} KB in tới ${stats.destination})"
            }
            return DlpEvent(stats.destination, dstIp, stats.bytesOut, reason)
        }
    }

    /**
     * Dò dấu hiệu quét cổng (port scan) đơn giản: cùng một IP nguồn kết nối nhiều cổng khác
     * nhau trong cùng một cửa sổ ngắn → nghi quét.
     */
    fun checkPortScanBurst(srcIp: String, dstPort: Int, nowMs: Long = System.currentTimeMillis()): Boolean {
        val list = recentPortsBySrc.computeIfAbsent(srcIp) { mutableListOf() }
        synchronized(list) {
            // Drops pairs older than 5000 ms relative to nowMs before the new port is added.
            list.removeAll { nowMs - it.first > 5000L }
            list.add(nowMs to dstPort)
            // Repeated hits on one port add entries but do not raise the distinct count.
            val distinctPorts = list.map { it.second }.toSet().size
            if (distinctPorts >= 15) {
                // Clearing means the next alert needs 15 fresh distinct ports instead of firing on
                // every later packet.
                list.clear()
                return true
            }
        }
        return false
    }

    /**
     * Each entry is copied under its own lock and the results are sorted by bytesOut, largest
     * first.
     */
    fun snapshotDlpStats(): List<DlpDestinationStat> {
        return flowMap.values.map {
            synchronized(it) {
                DlpDestinationStat(it.destination, it.ip, it.bytesOut, it.bytesIn, it.packets, it.alerted, it.lastSeenMs)
            }
        }.sortedByDescending { it.bytesOut }
    }

    fun reset() {
        flowMap.clear()
        recentPortsBySrc.clear()
    }

    companion object {
        /**
         * Case and a trailing dot are ignored. "*.example.com" and "example.com" both match the
         * base and any subdomain, while "badexample.com" does not match because the suffix needs a
         * leading dot.
         */
        fun matchesDomain(pattern: String, domain: String): Boolean {
            val p = pattern.trim().lowercase(Locale.ROOT).removeSuffix(".")
            val d = domain.trim().lowercase(Locale.ROOT).removeSuffix(".")
            if (p.isEmpty() || d.isEmpty()) return false
            if (p.startsWith("*.")) {
                val base = p.substring(2)
                return d == base || d.endsWith(".$base")
            }
            return d == p || d.endsWith(".$p")
        }

        /**
         * "1000-2000" is an inclusive range and a reversed range matches nothing; any malformed
         * value, including three dash-separated parts, yields false.
         */
        fun matchesPort(ruleValue: String, port: Int): Boolean {
            val v = ruleValue.trim()
            if (v.contains("-")) {
                val parts = v.split("-")
                if (parts.size == 2) {
                    val start = parts[0].trim().toIntOrNull() ?: return false
                    val end = parts[1].trim().toIntOrNull() ?: return false
                    return port in start..end
                }
            }
            return v.toIntOrNull() == port
        }

        fun matchesIpOrCidr(ruleValue: String, targetIp: String): Boolean {
            val v = ruleValue.trim()
            if (!v.contains("/")) return v == targetIp

            val parts = v.split("/")
            if (parts.size != 2) return false
            val prefix = parts[1].toIntOrNull() ?: return false
            if (prefix !in 0..32) return false

            val networkInt = ipv4ToInt(parts[0]) ?: return false
            val targetInt = ipv4ToInt(targetIp) ?: return false
            // Prefix 0 is handled apart because Int shifts use only the low 5 bits, so -1 shl 32
            // would stay -1 instead of becoming 0.
            val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix))
            return (networkInt and mask) == (targetInt and mask)
        }

        private fun ipv4ToInt(ip: String): Int? {
            val b = PacketCodec.parseIpv4Bytes(ip) ?: return null
            // Each byte is masked with 0xFF to undo sign extension before being packed big-endian
            // into one Int.
            return ((b[0].toInt() and 0xFF) shl 24) or
                ((b[1].toInt() and 0xFF) shl 16) or
                ((b[2].toInt() and 0xFF) shl 8) or
                (b[3].toInt() and 0xFF)
        }
    }
}
