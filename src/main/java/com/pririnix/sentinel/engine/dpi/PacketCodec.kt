/*
 * Decodes raw IPv4 packets into header records and encodes new IPv4/TCP and IPv4/UDP packets as
 * byte arrays, with every multi-byte field big-endian through the shared read and write helpers.
 * parseIpv4 has to run first, because its payloadOffset and payloadLength bound what parseTcp and
 * parseUdp read, and all offsets count from the start of the same array. The builders fill every
 * header field, zero the checksum fields, and compute checksums last, since each sum covers its
 * own field. The formatting helpers turn addresses and byte ranges into text for display, and the
 * object holds only constants, no mutable state.
 */
package com.pririnix.sentinel.engine.dpi

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Parsing and building of IPv4 / TCP / UDP headers (plain byte arrays, no sockets).
 */
object PacketCodec {

    /**
     * Values of the IPv4 protocol byte; the builders write PROTO_TCP or PROTO_UDP into byte 9.
     */
    const val PROTO_ICMP = 1
    const val PROTO_TCP = 6
    const val PROTO_UDP = 17

    // ── TCP flags ────────────────────────────────────────────
    const val TCP_FIN = 0x01
    /**
     * Bit masks over the TCP flags byte at header offset 13, combined with or, e.g. TCP_SYN or
     * TCP_ACK = 0x12 for a SYN-ACK.
     */
    const val TCP_SYN = 0x02
    const val TCP_RST = 0x04
    const val TCP_PSH = 0x08
    const val TCP_ACK = 0x10
    const val TCP_URG = 0x20

    // ═════════════════════════════════════════════════════════
    // Parsing
    // ═════════════════════════════════════════════════════════

    data class Ipv4Packet(
        val ihlBytes: Int,
        val totalLength: Int,
        val identification: Int,
        val ttl: Int,
        val protocol: Int,
        val srcIpBytes: ByteArray,
        val dstIpBytes: ByteArray,
        val srcIp: String,
        val dstIp: String,
        val payloadOffset: Int,   // relative to the start of buf
        val payloadLength: Int,
    )

    /**
     * seqNum and ackNum are Long so unsigned 32-bit values stay positive, and payloadOffset is
     * absolute within the parsed array, not relative to the TCP header.
     */
    data class TcpSegment(
        val srcPort: Int,
        val dstPort: Int,
        val seqNum: Long,
        val ackNum: Long,
        val headerLength: Int,
        val flags: Int,
        val windowSize: Int,
        val payloadOffset: Int,
        val payloadLength: Int,
    ) {
        /**
         * Infix and binds tighter than !=, so each check reads as (flags and mask) != 0.
         */
        val isSyn get() = flags and TCP_SYN != 0
        val isAck get() = flags and TCP_ACK != 0
        val isFin get() = flags and TCP_FIN != 0
        val isRst get() = flags and TCP_RST != 0
        val isPsh get() = flags and TCP_PSH != 0

        /**
         * Names come out in a fixed order whatever the bit order, e.g. flags 0x12 gives "SYN ACK"
         * and flags 0 gives an empty string.
         */
        fun flagsText(): String = buildString {
            if (isSyn) append("SYN ")
            if (isAck) append("ACK ")
            if (isPsh) append("PSH ")
            if (isFin) append("FIN ")
            if (isRst) append("RST ")
            if (flags and TCP_URG != 0) append("URG ")
        }.trim()
    }

    /**
     * payloadOffset is absolute within the parsed array, eight bytes past the UDP header start.
     */
    data class UdpDatagram(
        val srcPort: Int,
        val dstPort: Int,
        val udpLength: Int,
        val payloadOffset: Int,
        val payloadLength: Int,
    )

    /**
     * Returns null for fewer than 20 bytes, a length beyond the array, a version other than 4, or
     * an IHL below 20 or past length; a first byte of 0x45 gives version 4 and ihl 5 * 4 = 20.
     */
    fun parseIpv4(raw: ByteArray, length: Int = raw.size): Ipv4Packet? {
        if (length < 20 || raw.size < length) return null
        val version = (raw[0].toInt() and 0xff) ushr 4
        if (version != 4) return null
        val ihl = (raw[0].toInt() and 0x0f) * 4
        if (ihl < 20 || ihl > length) return null
        /**
         * Clamping lets truncated captures still parse, e.g. a header claiming 1500 with length 60
         * gives totalLength 60, and bytes past a smaller claimed total are left out of the
         * payload.
         */
        val totalLen = readU16(raw, 2).coerceAtMost(length)
        if (totalLen < ihl) return null
        val id = readU16(raw, 4)
        val ttl = raw[8].toInt() and 0xff
        val proto = raw[9].toInt() and 0xff
        /**
         * Copies, so the record does not change if the caller reuses raw.
         */
        val srcBytes = raw.copyOfRange(12, 16)
        val dstBytes = raw.copyOfRange(16, 20)
        return Ipv4Packet(
            ihlBytes = ihl,
            totalLength = totalLen,
            identification = id,
            ttl = ttl,
            protocol = proto,
            srcIpBytes = srcBytes,
            dstIpBytes = dstBytes,
            srcIp = formatIpv4(srcBytes),
            dstIp = formatIpv4(dstBytes),
            payloadOffset = ihl,
            payloadLength = totalLen - ihl,
        )
    }

    /** Parses TCP from an IPv4 payload */
    fun parseTcp(raw: ByteArray, ip: Ipv4Packet): TcpSegment? {
        // off comes from the IPv4 header length, so this assumes raw begins at the IPv4 header.
        val off = ip.payloadOffset
        if (ip.payloadLength < 20 || off + 20 > raw.size) return null
        val srcPort = readU16(raw, off)
        val dstPort = readU16(raw, off + 2)
        val seq = readU32(raw, off + 4)
        val ack = readU32(raw, off + 8)
        val dataOffByte = raw[off + 12].toInt() and 0xff
        // The upper nibble counts 32-bit words, e.g. 0x50 gives 20 bytes and 0x80 gives 32; any
        // options between byte 20 and that length are left unparsed.
        val tcpHeaderLen = ((dataOffByte ushr 4) and 0x0f) * 4
        // A header longer than the IPv4 payload cannot fit, so the segment is rejected rather than
        // given a negative payload length.
        if (tcpHeaderLen < 20 || tcpHeaderLen > ip.payloadLength) return null
        val flags = raw[off + 13].toInt() and 0xff
        val window = readU16(raw, off + 14)
        return TcpSegment(
            srcPort = srcPort,
            dstPort = dstPort,
            seqNum = seq,
            ackNum = ack,
            headerLength = tcpHeaderLen,
            flags = flags,
            windowSize = window,
            payloadOffset = off + tcpHeaderLen,
            payloadLength = ip.payloadLength - tcpHeaderLen,
        )
    }

    fun parseUdp(raw: ByteArray, ip: Ipv4Packet): UdpDatagram? {
        val off = ip.payloadOffset
        if (ip.payloadLength < 8 || off + 8 > raw.size) return null
        val src = readU16(raw, off)
        val dst = readU16(raw, off + 2)
        // The length field is clamped to the IPv4 payload, e.g. a payload of 30 with a field of
        // 100 gives udpLen 30 and payloadLength 22; a field below 8 is rejected next.
        val udpLen = readU16(raw, off + 4).coerceAtMost(ip.payloadLength)
        if (udpLen < 8) return null
        return UdpDatagram(src, dst, udpLen, off + 8, udpLen - 8)
    }

    // ═════════════════════════════════════════════════════════
    // Building
    // ═════════════════════════════════════════════════════════

    /**
     * Builds an IPv4 + TCP packet (with IPv4/TCP checksums).
     * payloadLen bytes of payload, from payloadOffset, are appended after the TCP header.
     */
    fun buildIpv4TcpPacket(
        srcIp: ByteArray, srcPort: Int,
        dstIp: ByteArray, dstPort: Int,
        seqNum: Long, ackNum: Long,
        flags: Int,
        windowSize: Int = 65535,
        payload: ByteArray = ByteArray(0),
        payloadOffset: Int = 0,
        payloadLen: Int = payload.size,
        mssOption: Int? = null,      // appends an MSS option when not null
        id: Int = 0,
    ): ByteArray {
        // The MSS option adds exactly four bytes, so the header stays a multiple of four, as the
        // data offset nibble needs.
        val tcpHeaderLen = 20 + (if (mssOption != null) 4 else 0)
        // E.g. a 10-byte payload with an MSS option gives 20 + 24 + 10 = 54 bytes.
        val totalLen = 20 + tcpHeaderLen + payloadLen
        val out = ByteArray(totalLen)
        // IPv4 header (20 bytes)
        out[0] = 0x45.toByte()
        out[1] = 0                                  // DSCP / ECN
        writeU16(out, 2, totalLen)
        writeU16(out, 4, id and 0xffff)             // Identification
        // Flags: DontFragment = 0x4000
        writeU16(out, 6, 0x4000)
        out[8] = 64.toByte()                        // TTL
        out[9] = PROTO_TCP.toByte()
        System.arraycopy(srcIp, 0, out, 12, 4)
        System.arraycopy(dstIp, 0, out, 16, 4)
        // The checksum field must be zero while summing because the header sum includes it.
        writeU16(out, 10, 0)
        val ipCksum = computeChecksum(out, 0, 20)
        writeU16(out, 10, ipCksum)

        // TCP
        val tcpStart = 20
        writeU16(out, tcpStart, srcPort)
        writeU16(out, tcpStart + 2, dstPort)
        writeU32(out, tcpStart + 4, seqNum)
        writeU32(out, tcpStart + 8, ackNum)
        // Header length in 32-bit words in the upper nibble, e.g. 24 / 4 = 6 gives 0x60.
        out[tcpStart + 12] = ((tcpHeaderLen / 4) shl 4).toByte()
        out[tcpStart + 13] = (flags and 0xff).toByte()
        // The field holds only 16 bits, so a larger window is written as 0xFFFF.
        writeU16(out, tcpStart + 14, windowSize.coerceIn(0, 0xffff))
        writeU16(out, tcpStart + 16, 0)             // checksum placeholder
        writeU16(out, tcpStart + 18, 0)             // urgent pointer
        var optOff = tcpStart + 20
        // Kind 2 and length 4 followed by the two-byte segment size.
        if (mssOption != null) {
            out[optOff++] = 0x02.toByte()           // kind = MSS
            out[optOff++] = 0x04.toByte()           // len = 4
            writeU16(out, optOff, mssOption)
            optOff += 2
        }
        if (payloadLen > 0) {
            // The range payloadOffset until payloadOffset + payloadLen must lie inside payload, or
            // arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(payload, payloadOffset, out, optOff, payloadLen)
        }
        // Covers header, option and payload plus the pseudo-header, while the field still holds
        // the zero written above.
        val tcpChecksum = computeTransportChecksum(
            srcIp, dstIp, PROTO_TCP, out, tcpStart, tcpHeaderLen + payloadLen,
        )
        writeU16(out, tcpStart + 16, tcpChecksum)
        return out
    }

    /**
     * Unlike the TCP builder, payload bytes are always taken from index 0.
     */
    fun buildIpv4UdpPacket(
        srcIp: ByteArray, srcPort: Int,
        dstIp: ByteArray, dstPort: Int,
        payload: ByteArray, payloadLen: Int = payload.size,
        id: Int = 0,
    ): ByteArray {
        val udpLen = 8 + payloadLen
        val totalLen = 20 + udpLen
        val out = ByteArray(totalLen)
        out[0] = 0x45.toByte()
        out[1] = 0
        writeU16(out, 2, totalLen)
        writeU16(out, 4, id and 0xffff)
        writeU16(out, 6, 0x4000)
        out[8] = 64.toByte()
        out[9] = PROTO_UDP.toByte()
        System.arraycopy(srcIp, 0, out, 12, 4)
        System.arraycopy(dstIp, 0, out, 16, 4)
        writeU16(out, 10, 0)
        writeU16(out, 10, computeChecksum(out, 0, 20))

        val udpStart = 20
        writeU16(out, udpStart, srcPort)
        writeU16(out, udpStart + 2, dstPort)
        writeU16(out, udpStart + 4, udpLen)
        // Zeroed before summing because the UDP checksum covers its own field.
        writeU16(out, udpStart + 6, 0)
        if (payloadLen > 0) System.arraycopy(payload, 0, out, udpStart + 8, payloadLen)
        val ck = computeTransportChecksum(srcIp, dstIp, PROTO_UDP, out, udpStart, udpLen)
        writeU16(out, udpStart + 6, if (ck == 0) 0xffff else ck)  // a UDP checksum of 0 means none, so it is written as 0xFFFF
        return out
    }

    // ═════════════════════════════════════════════════════════
    // Checksums
    // ═════════════════════════════════════════════════════════

    fun computeChecksum(buf: ByteArray, offset: Int, length: Int): Int {
        // Internet checksum: a ones' complement sum of big-endian 16-bit words, kept in a Long so
        // adding many words cannot overflow before folding.
        var sum = 0L
        var i = offset
        val end = offset + length
        while (i + 1 < end) {
            sum += (((buf[i].toInt() and 0xff) shl 8) or (buf[i + 1].toInt() and 0xff)).toLong()
            i += 2
        }
        // An odd trailing byte counts as the high byte of a word whose low byte is zero.
        if (i < end) sum += ((buf[i].toInt() and 0xff) shl 8).toLong()
        // Folds carries back into the low 16 bits, e.g. 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
        while (sum ushr 16 != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        // Inverted and masked; summing a header that already holds a correct checksum returns 0.
        return (sum.inv() and 0xffff).toInt()
    }

    /**
     * Prepends the pseudo-header of source, destination, protocol and segment length before
     * summing the segment bytes the same way as computeChecksum.
     */
    fun computeTransportChecksum(
        srcIp: ByteArray, dstIp: ByteArray, protocol: Int,
        buf: ByteArray, offset: Int, length: Int,
    ): Int {
        var sum = 0L
        // Reads exactly four bytes, so each address must be at least four bytes long.
        fun add(v: ByteArray) {
            sum += (((v[0].toInt() and 0xff) shl 8) or (v[1].toInt() and 0xff)).toLong()
            sum += (((v[2].toInt() and 0xff) shl 8) or (v[3].toInt() and 0xff)).toLong()
        }
        add(srcIp); add(dstIp)
        sum += (protocol and 0xff).toLong()
        sum += (length and 0xffff).toLong()
        var i = offset
        val end = offset + length
        while (i + 1 < end) {
            sum += (((buf[i].toInt() and 0xff) shl 8) or (buf[i + 1].toInt() and 0xff)).toLong()
            i += 2
        }
        if (i < end) sum += ((buf[i].toInt() and 0xff) shl 8).toLong()
        while (sum ushr 16 != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        return (sum.inv() and 0xffff).toInt()
    }

    // ═════════════════════════════════════════════════════════
    // Byte helpers
    // ═════════════════════════════════════════════════════════

    fun readU16(buf: ByteArray, off: Int): Int =
        ((buf[off].toInt() and 0xff) shl 8) or (buf[off + 1].toInt() and 0xff)

    /**
     * Returns Long so values at or above 0x80000000 are not negative.
     */
    fun readU32(buf: ByteArray, off: Int): Long =
        (((buf[off].toLong() and 0xff) shl 24) or
         ((buf[off + 1].toLong() and 0xff) shl 16) or
         ((buf[off + 2].toLong() and 0xff) shl 8) or
         (buf[off + 3].toLong() and 0xff))

    /**
     * Only the low 16 bits are written, e.g. 0x12345 becomes 0x23 0x45.
     */
    fun writeU16(buf: ByteArray, off: Int, value: Int) {
        buf[off] = ((value ushr 8) and 0xff).toByte()
        buf[off + 1] = (value and 0xff).toByte()
    }

    /**
     * Only the low 32 bits of value are written, most significant byte first.
     */
    fun writeU32(buf: ByteArray, off: Int, value: Long) {
        buf[off] = (((value ushr 24) and 0xff)).toByte()
        buf[off + 1] = (((value ushr 16) and 0xff)).toByte()
        buf[off + 2] = (((value ushr 8) and 0xff)).toByte()
        buf[off + 3] = (value and 0xff).toByte()
    }

    fun formatIpv4(bytes: ByteArray): String {
        // Any bytes past the fourth are ignored.
        if (bytes.size < 4) return "0.0.0.0"
        return "${bytes[0].toInt() and 0xff}.${bytes[1].toInt() and 0xff}." +
            "${bytes[2].toInt() and 0xff}.${bytes[3].toInt() and 0xff}"
    }

    fun parseIpv4Bytes(ip: String): ByteArray? {
        val parts = ip.trim().split(".")
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for ((i, p) in parts.withIndex()) {
            val v = p.toIntOrNull() ?: return null
            if (v !in 0..255) return null
            out[i] = v.toByte()
        }
        return out
    }

    /** Simple private / LAN address check */
    fun isPrivateOrLanIp(ip: String): Boolean {
        // An unparsable string counts as not private.
        val b = parseIpv4Bytes(ip) ?: return false
        val a = b[0].toInt() and 0xff
        val d = b[1].toInt() and 0xff
        return when {
            a == 10 -> true
            a == 172 && d in 16..31 -> true
            a == 192 && d == 168 -> true
            a == 169 && d == 254 -> true     // link-local
            a == 127 -> true
            // Covers multicast 224 to 239 and everything from 240 up, including 255.255.255.255.
            a in 224..255 -> true            // multicast / reserved
            else -> false
        }
    }

    /**
     * Standard hex dump (16 bytes per line, with an ASCII column).
     */
    fun formatHexDump(data: ByteArray, offset: Int = 0, length: Int = data.size, maxBytes: Int = 96): String {
        // The byte count is the smallest of length, bytes left after offset and maxBytes, so the
        // default of 96 gives at most six lines.
        val max = (data.size - offset).coerceAtLeast(0)
        val n = minOf(length, max, maxBytes)
        if (n <= 0) return ""
        val sb = StringBuilder()
        var i = 0
        while (i < n) {
            val end = minOf(i + 16, n)
            // The address column counts from the start of the dump, not from the start of data.
            sb.append(String.format("%04X  ", i))
            // Short last lines are padded with blanks so the ASCII column lines up.
            for (j in i until i + 16) {
                if (j < end) sb.append(String.format("%02X ", data[offset + j].toInt() and 0xff))
                else sb.append("   ")
            }
            sb.append(" ")
            for (j in i until end) {
                val c = data[offset + j].toInt() and 0xff
                sb.append(if (c in 0x20..0x7E) c.toChar() else '.')
            }
            // No newline follows the last line.
            if (end < n) sb.append('\n')
            i += 16
        }
        return sb.toString()
    }

    /**
     * getByAddress does no DNS lookup; it throws UnknownHostException when the array is neither 4
     * nor 16 bytes long.
     */
    @Throws(UnknownHostException::class)
    fun inetAddressOf(bytes: ByteArray): InetAddress = InetAddress.getByAddress(bytes)
}
