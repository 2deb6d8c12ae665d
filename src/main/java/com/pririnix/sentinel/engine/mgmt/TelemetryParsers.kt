package com.pririnix.sentinel.engine.mgmt

import com.pririnix.sentinel.engine.dpi.PacketCodec

/**
 * Parser thuần đọc telemetry từ switch/router/server mạng LAN.
 * Hỗ trợ NetFlow v5 (dòng chảy traffic) và RFC 3164 Syslog (alert/log nghiệp vụ).
 */
object TelemetryParsers {

    // ===================== NetFlow v5 =====================

    /** Một bản ghi NetFlow v5 (header 24B + record 48B). */
    data class NetFlowV5Record(
        val srcIp: String,
        val dstIp: String,
        val srcPort: Int,
        val dstPort: Int,
        val protocol: Int,
        val packets: Long,
        val bytes: Long,
        val tcpFlags: Int
    )

    /**
     * Parse tối đa `count` bản ghi NetFlow v5 từ một UDP datagram.
     * Header: version(u16) count(u16) sysUptime(u32) unixSecs(u32) flowSequence(u32) ...
     * Record: srcAddr(4) dstAddr(4) nexthop(4) input(2) output(2) dPkts(4) dOctets(4)
     *         first(4) last(4) srcPort(2) dstPort(2) pad1(1) tcpFlags(1) prot(1) tos(1) ...
     */
    fun parseNetFlowV5(data: ByteArray, length: Int = data.size): List<NetFlowV5Record> {
        /**
         * Datagrams shorter than the 24-byte header are rejected, and a length larger than the
         * buffer is refused rather than read past the array.
         */
        if (length < 24 || data.size < length) return emptyList()
        val version = PacketCodec.readU16(data, 0)
        if (version != 5) return emptyList()
        /**
         * The header count is capped at 30 records per v5 packet. The loop below also stops early
         * if the datagram holds fewer records.
         */
        val count = PacketCodec.readU16(data, 2).coerceAtMost(30) // tối đa 30 record/gói v5

        val records = mutableListOf<NetFlowV5Record>()
        var p = 24
        for (i in 0 until count) {
            // A truncated trailing record ends parsing, and records already read are kept. For
            // example, with length 100, the first record spans bytes 24..71 and the second would
            // need 120.
            if (p + 48 > length) break
            val srcIp = PacketCodec.formatIpv4(data.copyOfRange(p, p + 4))
            val dstIp = PacketCodec.formatIpv4(data.copyOfRange(p + 4, p + 8))
            val dPkts = PacketCodec.readU32(data, p + 16)
            val dOctets = PacketCodec.readU32(data, p + 20)
            val srcPort = PacketCodec.readU16(data, p + 32)
            val dstPort = PacketCodec.readU16(data, p + 34)
            // Byte 36 is padding, so the TCP flags are at 37 and the protocol at 38.
            val tcpFlags = data[p + 37].toInt() and 0xFF
            val proto = data[p + 38].toInt() and 0xFF
            records.add(
                NetFlowV5Record(srcIp, dstIp, srcPort, dstPort, proto, dPkts, dOctets, tcpFlags)
            )
            p += 48
        }
        return records
    }

    // ===================== RFC 3164 Syslog =====================

    /** Kết quả parse một dòng Syslog. */
    data class SyslogParsed(
        val priority: Int,
        val severity: Int,
        val message: String,
        val isSecurityAlert: Boolean,
        val alertHint: String
    )

    /**
     * DOT_MATCHES_ALL lets a message containing line breaks be captured whole.
     */
    private val SYSLOG_PRI_REGEX = Regex("^<(\\d{1,3})>(.*)$", RegexOption.DOT_MATCHES_ALL)

    /**
     * Parse một bản ghi RFC 3164: `<priority>message`.
     * severity = priority and 7; facility = priority shr 3.
     * Nhận diện alert bảo mật từ nội dung thông điệp.
     */
    fun parseSyslog(rawText: String): SyslogParsed {
        /**
         * Priority 14 (facility 1, severity 6) applies when the text has no <n> prefix.
         */
        var priority = 14 // mặc định: facility user; severity info
        var msg = rawText.trim()
        val pm = SYSLOG_PRI_REGEX.find(msg)
        if (pm != null) {
            priority = pm.groupValues[1].toIntOrNull() ?: 14
            msg = pm.groupValues[2].trim()
        }
        /**
         * The mask keeps severity in 0..7 whatever the priority value. For example, <34> gives
         * severity 2.
         */
        val severity = priority and 7 // 0 emerg .. 7 debug

        val lower = msg.lowercase()
        // Nhận diện các mẫu cảnh báo bảo mật phổ biến trên router/switch/server
        val (isAlert, hint) = when {
            "failed password" in lower || "login failure" in lower ||
                "authentication failure" in lower ->
                true to "Phát hiện đăng nhập sai / nghi Brute-Force từ Syslog!"
            "syn flood" in lower || "ddos" in lower || "port scan" in lower ->
                true to "Phát hiện cảnh báo tấn công mạng (DoS / Port Scan)!"
            "drop" in lower || "deny" in lower || "blocked" in lower || "intrusion" in lower ->
                true to "Tường lửa / Router vừa chặn lưu lượng nghi vấn"
            // Keyword matches are checked first, so a severe message with a keyword gets the
            // keyword hint instead.
            severity <= 3 -> // 0..3: emerg/alert/crit/err
                true to "Lỗi nghiêm trọng hệ thống (Syslog Severity $severity)"
            else -> false to ""
        }

        return SyslogParsed(priority, severity, msg, isAlert, hint)
    }
}
