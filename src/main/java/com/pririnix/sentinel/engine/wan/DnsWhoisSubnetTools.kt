/*
 * Holds three independent blocking network and address tools. dnsDig builds a DNS query by hand,
 * sends it over UDP and decodes the reply through parseAnswers and readName. calculateSubnet turns
 * an IPv4 address and prefix into network facts using 32-bit arithmetic held in Long. whoisLookup
 * asks the configured WHOIS server and, when its text names another server on a refer: line, asks
 * that one too. Apart from the fixed record-type and rcode tables, no state is shared between
 * calls. DNS and subnet errors come back as values (an error field or a failed Result), and WHOIS
 * errors come back as text.
 */
package com.pririnix.sentinel.engine.wan

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom

/**
 * IT toolbox: DNS dig over UDP 53, the CIDR / VLSM subnet calculator and WHOIS over TCP 43 with the
 * IANA referral. All calls block; callers run them off the main thread.
 */
object DnsWhoisSubnetTools {

    /**
     * value is already rendered text: a dotted IPv4 address, a host name, space-separated fields,
     * quoted TXT strings, or hex for types without a decoder.
     */
    data class DnsAnswer(val type: String, val ttl: Long, val value: String)

    /** rcode is the DNS response code name ("NOERROR", "NXDOMAIN", ...) or "ERROR" when no reply was read. */
    data class DnsDigResult(
        val domain: String,
        val recordType: String,
        val server: String,
        val rcode: String,
        val rttMs: Long,
        val answers: List<DnsAnswer>,
        val error: String?
    )

    /**
     * addressClass combines the class letter with the address scope. splitHalves holds the two
     * subnets one bit longer, and it is empty for /32.
     */
    data class SubnetCalculation(
        val inputCidr: String,
        val networkAddress: String,
        val broadcastAddress: String,
        val subnetMask: String,
        val wildcardMask: String,
        val firstHost: String,
        val lastHost: String,
        val usableHosts: Long,
        val totalAddresses: Long,
        val addressClass: String,
        val binaryMask: String,
        val splitHalves: List<String>
    )

    /**
     * Maps a record-type name to its QTYPE code. parseAnswers searches it in reverse to name
     * answer types, so a code missing from this map shows as TYPEn.
     */
    private val RECORD_TYPES = mapOf(
        "A" to 1, "NS" to 2, "CNAME" to 5, "SOA" to 6, "PTR" to 12, "MX" to 15,
        "TXT" to 16, "AAAA" to 28, "SRV" to 33, "CAA" to 257, "ANY" to 255
    )
    /**
     * Indexed by the 4-bit response code, so only codes 0 to 5 get names here; dnsDig shows any
     * other code as RCODEn.
     */
    private val RCODES = listOf("NOERROR", "FORMERR", "SERVFAIL", "NXDOMAIN", "NOTIMP", "REFUSED")

    // ==========================
    //   DNS dig (RFC 1035 over UDP)
    // ==========================
    fun dnsDig(domain: String, recordType: String, server: String): DnsDigResult {
        /**
         * Removing the trailing dot makes "example.com." and "example.com" give the same labels;
         * otherwise split would yield an empty last label and fail the validation below.
         */
        val name = domain.trim().trimEnd('.')
        val type = recordType.trim().uppercase()
        val host = server.trim()
        /**
         * Every failure carries rcode "ERROR" and no answers, and only the timeout path passes an
         * elapsed time.
         */
        fun fail(msg: String, rtt: Long = 0) = DnsDigResult(name, type, host, "ERROR", rtt, emptyList(), msg)
        /**
         * An unsupported type fails before any validation or network traffic.
         */
        val qtype = RECORD_TYPES[type] ?: return fail("Loại bản ghi không hỗ trợ: $recordType")
        /**
         * The name must be 1 to 253 characters, and each dot-separated label 1 to 63 characters,
         * so "a..b" is rejected for its empty label.
         */
        if (name.isEmpty() || name.length > 253 || name.split('.').any { it.isEmpty() || it.length > 63 }) return fail("Tên miền không hợp lệ")
        if (host.isEmpty()) return fail("Chưa nhập DNS server")
        // The port is 53; the setting lets tests and runs point the tool at a local resolver.
        val port = System.getProperty("netsentinel.dns.port", "53").toInt()
        /**
         * A random 16-bit id, 0 to 65535; the receive loop uses it to match the reply to this
         * query.
         */
        val id = SecureRandom().nextInt(0x10000)
        val query = ByteArrayOutputStream().also { bos ->
            DataOutputStream(bos).apply {
                // Header: the id, then flags 0x0100, which sets only the recursion-desired bit.
                writeShort(id); writeShort(0x0100) // RD
                // One question, and zero answer, authority and additional records.
                writeShort(1); writeShort(0); writeShort(0); writeShort(0)
                // Each label is written as its length byte followed by its bytes, with no
                // compression.
                name.split('.').forEach { label -> val b = label.toByteArray(Charsets.UTF_8); writeByte(b.size); write(b) }
                // The zero byte ends the name; then come QTYPE and QCLASS 1, the Internet class.
                writeByte(0); writeShort(qtype); writeShort(1)
            }
        }.toByteArray()
        /**
         * The clock starts before the server name is resolved, so the RTT includes that lookup as
         * well as the UDP round trip.
         */
        val t0 = System.nanoTime()
        return try {
            DatagramSocket().use { sock ->
                sock.soTimeout = 3000
                val addr = InetSocketAddress(InetAddress.getByName(host), port)
                sock.send(DatagramPacket(query, query.size, addr))
                val buf = ByteArray(4096)
                var pkt: DatagramPacket
                // Replies carrying another transaction id are ignored.
                do {
                    pkt = DatagramPacket(buf, buf.size); sock.receive(pkt)
                } while (pkt.length < 12 || ((buf[0].toInt() and 0xFF) shl 8 or (buf[1].toInt() and 0xFF)) != id)
                // Raised to at least 1 ms, so a successful reply never reports 0.
                val rtt = ((System.nanoTime() - t0) / 1_000_000).coerceAtLeast(1)
                val msg = buf.copyOf(pkt.length)
                // The low four bits of header byte 3 hold the response code.
                val rc = msg[3].toInt() and 0x0F
                val rcode = RCODES.getOrElse(rc) { "RCODE$rc" }
                // Bit 0x02 of byte 2 is the TC flag. A truncated reply is still parsed and keeps
                // its rcode, but the result's error field carries the truncation note.
                val truncated = (msg[2].toInt() and 0x02) != 0
                DnsDigResult(name, type, host, rcode, rtt, parseAnswers(msg), if (truncated) "Phản hồi bị cắt (TC) — chỉ hiển thị phần nhận được" else null)
            }
        } catch (_: SocketTimeoutException) {
            // Only a timeout reports the elapsed time; other failures, including a malformed reply
            // that makes parsing throw, report 0.
            fail("Hết thời gian chờ phản hồi từ $host:$port", ((System.nanoTime() - t0) / 1_000_000))
        } catch (e: Exception) {
            fail("Lỗi truy vấn DNS: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value, e.g. bytes 0x01 0xBB give 443.
     */
    private fun u16(m: ByteArray, i: Int) = ((m[i].toInt() and 0xFF) shl 8) or (m[i + 1].toInt() and 0xFF)

    /** Reads a possibly compressed name at [start]; returns the name and the offset after it. */
    private fun readName(m: ByteArray, start: Int): Pair<String, Int> {
        val labels = mutableListOf<String>()
        // end remembers where the caller must resume once a pointer is followed, and jumps counts
        // the pointers taken.
        var i = start; var end = -1; var jumps = 0
        while (true) {
            val len = m[i].toInt() and 0xFF
            when {
                len == 0 -> { i++; break }
                // The top two bits set mark a pointer: the low 6 bits and the next byte give a
                // 14-bit offset, so bytes C0 0C jump to offset 12, just after the header.
                len and 0xC0 == 0xC0 -> {
                    // Only the first pointer sets end, because the name's own bytes stop two bytes
                    // after it whatever the target contains.
                    if (end < 0) end = i + 2
                    // require throws after 64 pointers, so a pointer loop cannot spin forever;
                    // dnsDig catches the exception and turns it into an error result.
                    require(++jumps < 64) { "vòng lặp nén tên" }
                    i = ((len and 0x3F) shl 8) or (m[i + 1].toInt() and 0xFF)
                }
                else -> { labels += String(m, i + 1, len, Charsets.UTF_8); i += len + 1 }
            }
        }
        // An empty label list is the root, shown as ".". Without any pointer, the returned offset
        // is just past the zero byte.
        return labels.joinToString(".").ifEmpty { "." } to (if (end >= 0) end else i)
    }

    private fun parseAnswers(m: ByteArray): List<DnsAnswer> {
        val qd = u16(m, 4); val an = u16(m, 6)
        var i = 12
        // Each question is skipped as its name plus 4 bytes of QTYPE and QCLASS.
        repeat(qd) { i = readName(m, i).second + 4 }
        val out = mutableListOf<DnsAnswer>()
        repeat(an) {
            // Stops early when the header promises more answers than the message holds, and
            // returns those already decoded.
            if (i >= m.size) return out
            i = readName(m, i).second
            // The TTL is a 32-bit unsigned value built from two 16-bit halves in a Long, so values
            // above 2^31 stay positive.
            val t = u16(m, i); val ttl = ((u16(m, i + 4).toLong() shl 16) or u16(m, i + 6).toLong())
            // Each record header is type 2 bytes, class 2, TTL 4, length 2, so the data starts 10
            // bytes after the name.
            val rdLen = u16(m, i + 8); val rd = i + 10
            val typeName = RECORD_TYPES.entries.firstOrNull { it.value == t }?.key ?: "TYPE$t"
            val value = when (t) {
                1 -> (0 until 4).joinToString(".") { (m[rd + it].toInt() and 0xFF).toString() }
                28 -> InetAddress.getByAddress(m.copyOfRange(rd, rd + 16)).hostAddress.orEmpty()
                // The names inside NS, CNAME and PTR data may point anywhere in the message, which
                // is why readName gets the whole message.
                2, 5, 12 -> readName(m, rd).first
                // MX data is the 16-bit preference followed by the exchange host name.
                15 -> "${u16(m, rd)} ${readName(m, rd + 2).first}"
                // SRV data is priority, weight and port, each 16 bits, followed by the target
                // name.
                33 -> "${u16(m, rd)} ${u16(m, rd + 2)} ${u16(m, rd + 4)} ${readName(m, rd + 6).first}"
                6 -> {
                    // Only the SOA primary server, the mailbox name and the serial are shown; the
                    // timers after the serial are not read.
                    val (mname, a) = readName(m, rd); val (rname, b) = readName(m, a)
                    val serial = (u16(m, b).toLong() shl 16) or u16(m, b + 2).toLong()
                    "$mname $rname $serial"
                }
                // TXT data is a sequence of length-prefixed strings, each shown in quotes and
                // joined by spaces.
                16 -> buildList {
                    var j = rd
                    while (j < rd + rdLen) { val l = m[j].toInt() and 0xFF; add("\"" + String(m, j + 1, l, Charsets.UTF_8) + "\""); j += l + 1 }
                }.joinToString(" ")
                else -> m.copyOfRange(rd, rd + rdLen).joinToString("") { "%02x".format(it) }
            }
            out += DnsAnswer(typeName, ttl, value)
            // The next record starts at rd + rdLen, not where decoding stopped, so data that was
            // only partly read (such as SOA) cannot shift later records.
            i = rd + rdLen
        }
        return out
    }

    // ==========================
    //   Subnet / VLSM calculator
    // ==========================
    fun calculateSubnet(input: String): Result<SubnetCalculation> = runCatching {
        val text = input.trim()
        val ipPart = text.substringBefore('/').trim()
        val prefix = if (text.contains('/')) text.substringAfter('/').trim().toIntOrNull() else 32
        require(prefix != null && prefix in 0..32) { "Prefix phải là số 0..32 (ví dụ 192.168.1.0/24)" }
        val octets = ipPart.split('.')
        // Each octet must be 1 to 3 digits with a value up to 255; leading zeros such as "010" are
        // accepted as decimal.
        require(octets.size == 4 && octets.all { o -> o.isNotEmpty() && o.all { it.isDigit() } && o.length <= 3 && o.toInt() <= 255 }) {
            "Địa chỉ IPv4 không hợp lệ: $ipPart"
        }
        val ip = octets.fold(0L) { acc, o -> (acc shl 8) or o.toLong() }
        // For /24, 0xFFFFFFFF shifted left by 8 and cut back to 32 bits gives 0xFFFFFF00, which is
        // 255.255.255.0.
        val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        val network = ip and mask
        val total = 1L shl (32 - prefix)
        val broadcast = network + total - 1
        // /32 has one host; /31 counts both addresses as usable; every other prefix excludes the
        // network and broadcast addresses, e.g. /24 gives 254.
        val (first, last, usable) = when (prefix) {
            32 -> Triple(network, network, 1L)
            31 -> Triple(network, broadcast, 2L) // RFC 3021 point-to-point
            else -> Triple(network + 1, broadcast - 1, total - 2)
        }
        // Class and scope are judged from the entered address, not from the network address.
        val firstOctet = (ip shr 24).toInt(); val secondOctet = (ip shr 16 and 0xFF).toInt()
        val cls = when {
            firstOctet < 128 -> "A"; firstOctet < 192 -> "B"; firstOctet < 224 -> "C"; firstOctet < 240 -> "D (Multicast)"; else -> "E (Dự phòng)"
        }
        // The first matching range wins, and everything from 224 up, classes D and E alike, is
        // reported as not publicly routable.
        val scope = when {
            firstOctet == 10 || (firstOctet == 172 && secondOctet in 16..31) || (firstOctet == 192 && secondOctet == 168) -> "Private RFC1918"
            firstOctet == 127 -> "Loopback"
            firstOctet == 100 && secondOctet in 64..127 -> "CGNAT RFC6598"
            firstOctet == 169 && secondOctet == 254 -> "Link-local"
            firstOctet >= 224 -> "Không định tuyến công cộng"
            else -> "Public"
        }
        val halves = if (prefix < 32) listOf(network, network + total / 2).map { "${longToIpv4(it)}/${prefix + 1}" } else emptyList()
        SubnetCalculation(
            inputCidr = "$ipPart/$prefix",
            networkAddress = longToIpv4(network),
            broadcastAddress = longToIpv4(broadcast),
            subnetMask = longToIpv4(mask),
            wildcardMask = longToIpv4(mask.inv() and 0xFFFFFFFFL),
            firstHost = longToIpv4(first),
            lastHost = longToIpv4(last),
            usableHosts = usable,
            totalAddresses = total,
            addressClass = "Class $cls • $scope",
            binaryMask = (0..3).joinToString(".") { (mask shr (24 - it * 8) and 0xFF).toString(2).padStart(8, '0') },
            splitHalves = halves
        )
    }

    /**
     * Only the low 32 bits are printed, one octet per dot-separated field.
     */
    private fun longToIpv4(v: Long) = "${v shr 24 and 0xFF}.${v shr 16 and 0xFF}.${v shr 8 and 0xFF}.${v and 0xFF}"

    // ==========================
    //   WHOIS (RFC 3912, TCP 43) with the IANA referral
    // ==========================
    fun whoisLookup(query: String): String {
        val q = query.trim()
        // Whitespace is refused because the query is sent as a single line.
        if (q.isEmpty() || q.length > 253 || q.any { it.isWhitespace() }) return "Lỗi WHOIS: truy vấn không hợp lệ"
        // whois.iana.org:43 by default; the setting lets tests and runs use a local server.
        val iana = System.getProperty("netsentinel.whois.server", "whois.iana.org:43")
        return try {
            // The configured server is always asked first; if that fails, the catch below returns
            // an error string for the whole lookup.
            val ianaText = whoisQuery(iana, q)
            // IANA names the registry's server as "refer: host" (optionally host:port or whois://host:port).
            val refer = Regex("^\\s*refer:\\s*(\\S+)", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))
                .find(ianaText)?.groupValues?.get(1)?.removePrefix("whois://")
            // A missing referral, or one equal to the configured server string ignoring case,
            // yields only the first answer.
            if (refer.isNullOrBlank() || refer.equals(iana, true)) {
                "% Máy chủ: $iana\n$ianaText"
            } else {
                // A failed referral query does not discard the first answer; an error line takes
                // the place of the referral text.
                val referText = runCatching { whoisQuery(refer, q) }.getOrElse { "Lỗi truy vấn $refer: ${it.message}" }
                "% Máy chủ: $refer (IANA referral)\n$referText\n\n% Máy chủ: $iana\n$ianaText"
            }
        } catch (e: Exception) {
            "Lỗi WHOIS ($iana): ${e.message ?: e.javaClass.simpleName}"
        }
    }

    private fun whoisQuery(server: String, q: String): String {
        // Splits host:port only when the string holds exactly one colon, so "whois.example:4343"
        // gives port 4343, while an IPv6 literal with several colons is taken whole on port 43. A
        // non-numeric port throws NumberFormatException, which the caller catches.
        val host = server.substringBeforeLast(':').takeIf { server.count { it == ':' } == 1 } ?: server
        val port = if (host != server) server.substringAfterLast(':').toInt() else 43
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 8000)
            s.soTimeout = 10_000
            // The query is terminated by CRLF, as the WHOIS protocol requires.
            s.getOutputStream().apply { write("$q\r\n".toByteArray(Charsets.UTF_8)); flush() }
            // The server closes the connection after its answer; at most 256 KB is kept.
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            // Reading stops at end of stream or once about 256 KB has been collected.
            s.getInputStream().use { inp ->
                while (out.size() < 256 * 1024) { val n = inp.read(buf); if (n < 0) break; out.write(buf, 0, n) }
            }
            // CRLF line ends become LF, and surrounding blank space is trimmed.
            return out.toString(Charsets.UTF_8.name()).replace("\r\n", "\n").trim()
        }
    }
}
