/*
 * Runs SNMP v1/v2c GET and GET-NEXT walks over UDP, building and parsing the BER packets by hand.
 * snmpGet and snmpWalk build a request with encodeSnmpPacket and send it through a new
 * DatagramSocket on the IO dispatcher. They pass each raw reply to decodeSnmpResponse, which peels
 * nested TLVs with readTlv over a Cursor and renders each value with formatValue. Request ids come
 * from one AtomicInteger shared by every call. Timeouts, malformed OIDs and agent error statuses
 * all surface as a failed Result rather than a thrown exception.
 */
package com.pririnix.sentinel.engine.mgmt

import com.pririnix.sentinel.model.SnmpVarBind

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Máy khách SNMP Pure-Kotlin hỗ trợ SNMPv1 và SNMPv2c.
 *
 * Có hai chế độ truy vấn:
 *  - [snmpGet]   : Truy vấn một OID cụ thể (GetRequest).
 *  - [snmpWalk]  : Quét duyệt toàn bộ cây OID bằng GetNextRequest liên tục.
 */
object SnmpClient {

    // ════════════════════════════════════════════════════════════════════
    // Giao diện công khai
    // ════════════════════════════════════════════════════════════════════

    /** Truy vấn GET cho một OID. Trả về danh sách VarBind (thường 1 phần tử). */
    suspend fun snmpGet(
        host: String,
        port: Int = 161,
        community: String = "public",
        oid: String,
        version2c: Boolean = true,
        timeoutMs: Int = 2500
    ): Result<List<SnmpVarBind>> = withContext(Dispatchers.IO) {
        // runCatching turns a SocketTimeoutException from receive, an IllegalArgumentException
        // from encodeOid or the IllegalStateException raised on an agent error status into
        // Result.failure.
        runCatching {
            val reqId = reqIdGen.getAndIncrement()
            // The wire version field is 1 for SNMPv2c and 0 for SNMPv1, which is why the Boolean
            // maps to these two numbers.
            val packet = encodeSnmpPacket(
                version = if (version2c) 1 else 0,
                community = community,
                pduType = PDU_GET_REQUEST,
                requestId = reqId,
                oid = oid
            )
            // The socket binds an ephemeral local port, and use closes it even when receive times
            // out and throws.
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(host), port))
                // A datagram longer than 8192 bytes is cut to the buffer size, so the outer TLV
                // length no longer fits and decoding yields an empty list.
                val buf = ByteArray(8192)
                val dp = DatagramPacket(buf, buf.size)
                socket.receive(dp)
                // Trimming to dp.length keeps the parser from reading the stale zero bytes left
                // past the received data.
                decodeSnmpResponse(buf.copyOf(dp.length))
            }
        }
    }

    /**
     * Quét duyệt toàn bộ cây OID (SNMP Walk) bằng GetNextRequest.
     * Dừng khi gặp EndOfMibView/NoSuchObject hoặc ra khỏi prefix của [rootOid].
     * Tối đa [maxEntries] bản ghi.
     */
    suspend fun snmpWalk(
        host: String,
        port: Int = 161,
        community: String = "public",
        rootOid: String,
        maxEntries: Int = 40,
        version2c: Boolean = true,
        timeoutMs: Int = 2000
    ): Result<List<SnmpVarBind>> = withContext(Dispatchers.IO) {
        runCatching {
            val results = mutableListOf<SnmpVarBind>()
            var currentOid = rootOid.trim().removePrefix(".")
            // The trailing dot keeps siblings out: with root 1.3.6.1.2.1.1 the prefix is
            // "1.3.6.1.2.1.1.", so 1.3.6.1.2.1.10.5 does not match.
            val prefix = "$currentOid."
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val address = InetAddress.getByName(host)
                // One buffer serves every round trip, so each reply is copied out before the next
                // receive overwrites it.
                val buf = ByteArray(8192)
                // maxEntries caps the number of round trips and so the size of results; zero sends
                // nothing and returns an empty list.
                for (i in 0 until maxEntries) {
                    val reqId = reqIdGen.getAndIncrement()
                    val packet = encodeSnmpPacket(
                        version = if (version2c) 1 else 0,
                        community = community,
                        pduType = PDU_GET_NEXT_REQUEST,
                        requestId = reqId,
                        oid = currentOid
                    )
                    socket.send(DatagramPacket(packet, packet.size, address, port))
                    val dp = DatagramPacket(buf, buf.size)
                    socket.receive(dp)
                    val resp = buf.copyOf(dp.length)
                    // A reply that decodes to nothing ends the walk quietly. A nonzero error
                    // status throws instead, which fails the whole Result and discards the entries
                    // already collected.
                    val vb = decodeSnmpResponse(resp).firstOrNull() ?: break
                    if (vb.type == "EndOfMibView" || vb.type == "NoSuchObject") break
                    // A returned OID outside the subtree means GET-NEXT has moved past the
                    // requested table.
                    if (vb.oid != rootOid && !vb.oid.startsWith(prefix)) break // Vượt quá cây OID
                    // An agent that echoes the same OID would otherwise be queried again with the
                    // same OID until maxEntries runs out.
                    if (vb.oid == currentOid) break  // Tránh lặp vô tận
                    results += vb
                    // The next GET-NEXT asks for the successor of the last OID returned, which
                    // walks the subtree in order.
                    currentOid = vb.oid
                }
            }
            results
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Mã hóa gói tin SNMP BER
    // ════════════════════════════════════════════════════════════════════

    const val PDU_GET_REQUEST      = 0xA0
    const val PDU_GET_NEXT_REQUEST = 0xA1
    /**
     * decodeSnmpResponse accepts only this GetResponse tag and returns an empty list for any other
     * PDU type.
     */
    const val PDU_GET_RESPONSE     = 0xA2

    /**
     * Shared by all calls and coroutines: getAndIncrement gives each request its own id, starting
     * at 1000 and wrapping past Int.MAX_VALUE.
     */
    private val reqIdGen = AtomicInteger(1000)

    /**
     * Đóng gói gói tin SNMP.
     * Cấu trúc ASN.1 SEQUENCE {
     *   INTEGER version,
     *   OCTET STRING community,
     *   SNMP-PDU {
     *     INTEGER request-id,
     *     INTEGER error-status,
     *     INTEGER error-index,
     *     SEQUENCE OF VarBind { SEQUENCE { OID, NULL } }
     *   }
     * }
     */
    fun encodeSnmpPacket(
        version: Int,
        community: String,
        pduType: Int,
        requestId: Int,
        oid: String
    ): ByteArray {
        // encodeOid throws IllegalArgumentException when fewer than two numeric arcs remain, and
        // runCatching in the callers catches it.
        val oidBytes = encodeOid(oid)
        // VarBind entry = SEQUENCE { OID, NULL }
        val nullValue = byteArrayOf(0x05, 0x00)
        // The request carries NULL in place of a value, and the agent fills in the value in its
        // response.
        val varBind = tlv(0x30, tlv(0x06, oidBytes) + nullValue)
        // Each request holds exactly one VarBind.
        val varBindList = tlv(0x30, varBind)
        val pduBody = ByteArrayOutputStream().apply {
            write(encodeInteger(requestId))
            write(encodeInteger(0))  // error-status
            write(encodeInteger(0))  // error-index
            write(varBindList)
        }.toByteArray()
        // The PDU type byte serves directly as the tag of the context-specific PDU TLV.
        val pdu = tlv(pduType, pduBody)
        val snmpBody = ByteArrayOutputStream().apply {
            write(encodeInteger(version))
            write(tlv(0x04, community.toByteArray(Charsets.UTF_8)))
            write(pdu)
        }.toByteArray()
        return tlv(0x30, snmpBody)
    }

    /** Giải mã gói tin phản hồi SNMP → danh sách VarBind. */
    fun decodeSnmpResponse(data: ByteArray): List<SnmpVarBind> {
        val outer = readTlv(Cursor(data)) ?: return emptyList()
        if (outer.tag != 0x30) return emptyList()
        val cursor = Cursor(outer.value)
        readTlv(cursor) ?: return emptyList()    // version → bỏ qua
        readTlv(cursor) ?: return emptyList()    // community → bỏ qua
        val pdu = readTlv(cursor) ?: return emptyList()
        if (pdu.tag != PDU_GET_RESPONSE) return emptyList()
        val pduCursor = Cursor(pdu.value)
        readTlv(pduCursor) ?: return emptyList()  // request-id → bỏ qua
        // A missing error-status counts as 0. For example, status 2 from the agent leads to the
        // exception below.
        val errorStatus = readTlv(pduCursor)?.let { decodeSignedLong(it.value) } ?: 0L
        readTlv(pduCursor) ?: return emptyList()  // error-index → bỏ qua
        // The check runs before any VarBind is read, so an error reply throws even when it also
        // carries VarBinds.
        if (errorStatus != 0L) throw IllegalStateException("SNMP Agent trả về mã lỗi status=$errorStatus")
        val vbListTlv = readTlv(pduCursor) ?: return emptyList()
        val vbListCursor = Cursor(vbListTlv.value)
        val result = mutableListOf<SnmpVarBind>()
        // A VarBind that is not a SEQUENCE or lacks an OID or value is skipped. A truncated TLV
        // ends the loop and keeps the entries read so far.
        while (vbListCursor.hasMore()) {
            val vbSeq = readTlv(vbListCursor) ?: break
            if (vbSeq.tag != 0x30) continue
            val vbCursor = Cursor(vbSeq.value)
            val oidTlv = readTlv(vbCursor) ?: continue
            val valueTlv = readTlv(vbCursor) ?: continue
            val oidStr = decodeOid(oidTlv.value)
            val (typeName, valueStr) = formatValue(valueTlv)
            result += SnmpVarBind(
                oid = oidStr,
                name = friendlyOids[oidStr] ?: oidStr,
                type = typeName,
                value = valueStr
            )
        }
        return result
    }

    /**
     * Maps universal and SNMP application tags to a type name and a display string.
     */
    private fun formatValue(tlv: BerTlv): Pair<String, String> = when (tlv.tag) {
        0x02 -> "Integer" to decodeSignedLong(tlv.value).toString()
        0x04 -> {
            // Kiểm tra xem có phải ký tự in được không
            val isPrintable = tlv.value.all { it in 0x20..0x7E || it == 0x09.toByte() || it == 0x0A.toByte() || it == 0x0D.toByte() }
            // An empty string also falls to the HexString branch, with an empty value.
            if (isPrintable && tlv.value.isNotEmpty())
                "OctetString" to String(tlv.value, Charsets.UTF_8)
            else
                "HexString" to tlv.value.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
        }
        0x05 -> "Null" to "NULL"
        0x06 -> "OID" to decodeOid(tlv.value)
        // A 4-byte value prints as dotted IPv4, and any other length prints as colon-separated
        // hex.
        0x40 -> "IpAddress" to (if (tlv.value.size == 4) tlv.value.joinToString(".") { (it.toInt() and 0xFF).toString() } else tlv.value.joinToString(":") { "%02X".format(it) })
        0x41 -> "Counter32" to decodeUnsignedLong(tlv.value).toString()
        0x42 -> "Gauge32" to decodeUnsignedLong(tlv.value).toString()
        0x43 -> { // TimeTicks: 1/100 giây → định dạng dễ đọc
            // Example: 9000000 ticks give 90000 seconds, then 1 day, (90000 % 86400) / 3600 = 1
            // hour and 0 minutes, shown as "1d 1h 0m (9000000 ticks)".
            val ticks = decodeUnsignedLong(tlv.value)
            val secs = ticks / 100
            val days = secs / 86400; val hrs = (secs % 86400) / 3600
            val mins = (secs % 3600) / 60
            "TimeTicks" to "${days}d ${hrs}h ${mins}m (${ticks} ticks)"
        }
        0x46 -> "Counter64" to decodeUnsignedLong(tlv.value).toString()
        // Tags 0x80 to 0x82 are v2c exception markers that stand in for a value, and snmpWalk
        // tests for their type names.
        0x80 -> "NoSuchObject" to "NoSuchObject"
        0x81 -> "NoSuchInstance" to "NoSuchInstance"
        0x82 -> "EndOfMibView" to "EndOfMibView"
        else -> "Tag(0x${tlv.tag.toString(16)})" to tlv.value.joinToString(" ") { "%02X".format(it) }
    }

    // ════════════════════════════════════════════════════════════════════
    // Nhãn tên OID dễ đọc cho một số OID thường dùng
    // ════════════════════════════════════════════════════════════════════

    private val friendlyOids = mapOf(
        "1.3.6.1.2.1.1.1.0"  to "sysDescr",
        "1.3.6.1.2.1.1.2.0"  to "sysObjectID",
        "1.3.6.1.2.1.1.3.0"  to "sysUpTime",
        "1.3.6.1.2.1.1.4.0"  to "sysContact",
        "1.3.6.1.2.1.1.5.0"  to "sysName",
        "1.3.6.1.2.1.1.6.0"  to "sysLocation",
        "1.3.6.1.2.1.2.1.0"  to "ifNumber"
    )

    // ════════════════════════════════════════════════════════════════════
    // Hệ thống presets
    // ════════════════════════════════════════════════════════════════════

    enum class MibPreset(val labelVi: String, val rootOid: String) {
        // Each rootOid is a dotted subtree prefix without a leading dot, in the form snmpWalk
        // takes as rootOid.
        SYSTEM("Hệ thống (sysDescr/Uptime/Name)",     "1.3.6.1.2.1.1"),
        INTERFACES("Cổng mạng (ifTable)",              "1.3.6.1.2.1.2.2.1"),
        ARP_TABLE("Bảng ARP / Neighbor (ipNetToMedia)", "1.3.6.1.2.1.4.22.1.2"),
        IP_ROUTES("Bảng định tuyến (ipRouteDest)",     "1.3.6.1.2.1.4.21.1.1"),
        HOST_RESOURCES("CPU / RAM / Storage (hrSystem)","1.3.6.1.2.1.25.1")
    }

    // ════════════════════════════════════════════════════════════════════
    // BER codec primitives
    // ════════════════════════════════════════════════════════════════════

    private fun tlv(tag: Int, value: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        writeLength(out, value.size)
        out.write(value)
        return out.toByteArray()
    }

    private fun writeLength(out: ByteArrayOutputStream, len: Int) {
        when {
            // Short form below 128. 0x81 adds one length octet and 0x82 two, so only the low 16
            // bits of a longer length are written.
            len < 128 -> out.write(len)
            len < 256 -> { out.write(0x81); out.write(len) }
            else      -> { out.write(0x82); out.write(len ushr 8 and 0xFF); out.write(len and 0xFF) }
        }
    }

    /**
     * Emits minimal two's-complement bytes: 200 becomes 02 02 00 C8, -1 becomes 02 01 FF, and -129
     * becomes 02 02 FF 7F.
     */
    private fun encodeInteger(value: Int): ByteArray {
        // Ghi nhận ít byte nhất (big-endian) với dấu
        val bytes = mutableListOf<Byte>()
        var v = value
        do {
            bytes.add(0, (v and 0xFF).toByte())
            v = v shr 8
        } while (v != 0 && v != -1)
        // Đảm bảo top bit của byte đầu đúng với dấu số
        if (value >= 0 && (bytes[0].toInt() and 0x80) != 0) bytes.add(0, 0)
        if (value < 0  && (bytes[0].toInt() and 0x80) == 0) bytes.add(0, -1)
        return tlv(0x02, bytes.toByteArray())
    }

    fun encodeOid(oid: String): ByteArray {
        // mapNotNull silently drops non-numeric arcs, so "1.3.x.6" encodes as 1.3.6.
        val parts = oid.trim().removePrefix(".").split(".").mapNotNull { it.toLongOrNull() }
        require(parts.size >= 2) { "OID không hợp lệ: $oid" }
        val out = ByteArrayOutputStream()
        // The first two arcs share one byte: 1.3 becomes 1*40+3 = 43 (0x2B).
        out.write((parts[0] * 40 + parts[1]).toInt())
        for (i in 2 until parts.size) {
            var v = parts[i]
            val stack = mutableListOf<Int>()
            stack.add((v and 0x7F).toInt())
            v = v ushr 7
            // Groups of 7 bits are collected low to high with the continuation bit on all but the
            // lowest, then written in reverse. For example, 840 becomes 0x86 0x48.
            while (v > 0) { stack.add(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            for (j in stack.size - 1 downTo 0) out.write(stack[j])
        }
        return out.toByteArray()
    }

    fun decodeOid(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val result = mutableListOf<Long>()
        // The first byte splits back into two arcs, so 43 becomes 1 and 3.
        result += (bytes[0].toInt() and 0xFF) / 40L
        result += (bytes[0].toInt() and 0xFF) % 40L
        var acc = 0L
        for (i in 1 until bytes.size) {
            acc = (acc shl 7) or (bytes[i].toInt() and 0x7F).toLong()
            // Groups accumulate until a byte with the high bit clear closes the arc. Trailing
            // bytes that never close an arc are dropped.
            if (bytes[i].toInt() and 0x80 == 0) { result += acc; acc = 0 }
        }
        return result.joinToString(".")
    }

    // ════════════════════════════════════════════════════════════════════
    // Trình đọc BER
    // ════════════════════════════════════════════════════════════════════

    private class Cursor(val data: ByteArray, var pos: Int = 0) {
        fun hasMore(): Boolean = pos < data.size
    }

    private data class BerTlv(val tag: Int, val value: ByteArray)

    /**
     * Reads a single tag byte, then a short- or long-form length. It returns null on any
     * truncation, leaving pos part-way, and a length that comes out negative is rejected.
     */
    private fun readTlv(c: Cursor): BerTlv? {
        if (c.pos >= c.data.size) return null
        val tag = c.data[c.pos++].toInt() and 0xFF
        if (c.pos >= c.data.size) return null
        var length = c.data[c.pos++].toInt() and 0xFF
        if (length and 0x80 != 0) {
            val numOctets = length and 0x7F
            if (numOctets == 0 || c.pos + numOctets > c.data.size) return null
            length = 0
            repeat(numOctets) { length = (length shl 8) or (c.data[c.pos++].toInt() and 0xFF) }
        }
        if (length < 0 || c.pos + length > c.data.size) return null
        /**
         * Copying the value lets each nested Cursor work on its own array, starting at position 0.
         */
        val value = c.data.copyOfRange(c.pos, c.pos + length)
        c.pos += length
        return BerTlv(tag, value)
    }

    private fun decodeSignedLong(bytes: ByteArray): Long {
        if (bytes.isEmpty()) return 0L
        // Sign extension starts from -1 when the top bit is set: FF 38 gives -200.
        var v = if (bytes[0].toInt() and 0x80 != 0) -1L else 0L
        bytes.forEach { v = (v shl 8) or (it.toLong() and 0xFF) }
        return v
    }

    /**
     * There is no sign extension, so FF FF FF FF gives 4294967295, and a leading 00 padding byte
     * has no effect on the result.
     */
    private fun decodeUnsignedLong(bytes: ByteArray): Long {
        var v = 0L
        bytes.forEach { v = (v shl 8) or (it.toLong() and 0xFF) }
        return v
    }
}
