/*
 * Unit tests for the packet engines: PacketCodec builds IPv4 TCP and UDP packets and parses them
 * back, DpiInspector classifies DNS and TLS payloads and rates ports, FirewallDlpEngine tracks
 * per-destination volume and port-scan bursts, and PcapWriter writes capture files. Inputs are
 * built directly, with TestPackets, or with the JDK TLS engine, so every expected value can be
 * traced byte by byte.
 */
package com.pririnix.sentinel.engine.dpi

import com.pririnix.sentinel.model.PacketProtocol
import com.pririnix.sentinel.model.RiskLevel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DpiEnginesTest {
    private val a = byteArrayOf(10, 0, 0, 2)
    private val b = byteArrayOf(93, (184).toByte(), (216).toByte(), 34)

    @Test fun codecBuildsAndParsesTcpAndUdpWithValidChecksums() {
        // Sequence 0xFFFFFFF0 is above Int.MAX_VALUE, so it checks unsigned 32-bit handling; the
        // MSS option adds 4 bytes to the 20-byte TCP header.
        val tcp = PacketCodec.buildIpv4TcpPacket(a, 40000, b, 443, 0xFFFFFFF0L, 7, PacketCodec.TCP_PSH or PacketCodec.TCP_ACK, payload = "abc".toByteArray(), mssOption = 1360, id = 9)
        val ip = PacketCodec.parseIpv4(tcp)!!
        val seg = PacketCodec.parseTcp(tcp, ip)!!
        // Total length 47 is 20 (IP header) + 24 (TCP header with MSS) + 3 (payload); protocol 6
        // is TCP.
        assertEquals(listOf(6, 9, 47), listOf(ip.protocol, ip.identification, ip.totalLength))
        assertEquals(listOf(40000L, 443L, 0xFFFFFFF0L, 7L, 24L, 3L), listOf(seg.srcPort, seg.dstPort, seg.seqNum, seg.ackNum, seg.headerLength, seg.payloadLength).map { it.toLong() })
        // Summing a valid header including its own checksum field gives zero in ones-complement
        // arithmetic, so 0 means the IP checksum over bytes 0 to 19 is right; the next line does
        // the same for the TCP segment with the pseudo-header built from a, b and the protocol.
        assertEquals(0, PacketCodec.computeChecksum(tcp, 0, 20))
        assertEquals(0, PacketCodec.computeTransportChecksum(a, b, PacketCodec.PROTO_TCP, tcp, 20, tcp.size - 20))

        val udp = PacketCodec.buildIpv4UdpPacket(a, 5353, b, 53, byteArrayOf(1, 2, 3))
        val uip = PacketCodec.parseIpv4(udp)!!
        val dg = PacketCodec.parseUdp(udp, uip)!!
        // UDP length 11 is the 8-byte UDP header plus 3 payload bytes.
        assertEquals(listOf(5353, 53, 11, 3), listOf(dg.srcPort, dg.dstPort, dg.udpLength, dg.payloadLength))
        assertEquals(0, PacketCodec.computeChecksum(udp, 0, 20))
        assertEquals(0, PacketCodec.computeTransportChecksum(a, b, PacketCodec.PROTO_UDP, udp, 20, udp.size - 20))
    }

    @Test fun inspectorReadsDnsQueryAndResponseAndFlagsTunnels() {
        val q = TestPackets.dnsQuery(7, "www.example.com")
        val query = DpiInspector.inspect(PacketCodec.PROTO_UDP, "10.0.0.2", 5353, "1.1.1.1", 53, q)
        assertEquals(PacketProtocol.DNS to "www.example.com", query.protocol to query.hostOrSni)
        assertEquals(RiskLevel.SAFE, query.risk)
        // TestPackets.dnsAnswer appends one A record to the query, so parsing should yield the
        // response flag and that single address.
        val answer = DpiInspector.parseDnsPacket(TestPackets.dnsAnswer(q, byteArrayOf(93, (184).toByte(), (216).toByte(), 34)))!!
        assertTrue(answer.isResponse)
        assertEquals(listOf("93.184.216.34"), answer.answerIps)

        // A long random-looking first label with query type 16 (TXT) is expected to rate HIGH with
        // a DNS Tunneling reason, while the ordinary name above stays SAFE.
        val tunnel = DpiInspector.inspect(PacketCodec.PROTO_UDP, "10.0.0.2", 5353, "1.1.1.1", 53, TestPackets.dnsQuery(8, "a9x2kq7zm4b8v1c6n3p5r0t2w8y4u6i1.exfil.test", 16))
        assertEquals(RiskLevel.HIGH, tunnel.risk)
        assertTrue(tunnel.threatReason.startsWith("Nghi DNS Tunneling"))
    }

    @Test fun inspectorReadsTheSniOfAClientHelloAndRatesRiskyPorts() {
        // The JDK's own SSLEngine in client mode produces a real ClientHello carrying SNI sni.test
        // and ALPN h2, so the parser is tested against genuine handshake bytes.
        val engine = SSLContext.getDefault().createSSLEngine("sni.test", 443).apply {
            useClientMode = true
            sslParameters = sslParameters.apply { serverNames = listOf(SNIHostName("sni.test")); applicationProtocols = arrayOf("h2") }
        }
        val out = ByteBuffer.allocate(engine.session.packetBufferSize)
        // Wrapping an empty buffer before any handshake makes the engine emit its ClientHello into
        // out; only the first position bytes were written, hence copyOf(out.position()).
        engine.wrap(ByteBuffer.allocate(0), out)
        val hello = DpiInspector.inspect(PacketCodec.PROTO_TCP, "10.0.0.2", 40000, "93.184.216.34", 443, out.array().copyOf(out.position()))
        assertEquals(PacketProtocol.TLS to "sni.test", hello.protocol to hello.hostOrSni)
        assertTrue(hello.summary.endsWith("SNI=sni.test [h2]"))

        // The payload is empty, so the CRITICAL rating can only come from destination port 4444.
        val shell = DpiInspector.inspect(PacketCodec.PROTO_TCP, "10.0.0.2", 40000, "93.184.216.34", 4444, ByteArray(0))
        assertEquals(RiskLevel.CRITICAL to "Cổng mặc định Metasploit / Reverse Shell", shell.risk to shell.threatReason)
    }

    @Test fun firewallFlagsADestinationOverItsThresholdOnceAndSpotsAPortScanBurst() {
        val fw = FirewallDlpEngine()
        // The first call records 900,000 bytes out for the destination and returns no event, so
        // that amount is under the flag threshold.
        assertNull(fw.recordFlowTraffic("93.184.216.34", "drop.test", 900_000, 1_000_000, 1))
        // Adding 200,000 makes 1,100,000 bytes out and crosses the threshold; the empty host
        // leaves the drop.test name from the first call in the event.
        val event = fw.recordFlowTraffic("93.184.216.34", "", 200_000, 0, 1)!!
        assertEquals("drop.test" to 1_100_000L, event.destination to event.bytesOut)
        assertNull(fw.recordFlowTraffic("93.184.216.34", "", 5_000_000, 0, 1))
        assertNull(fw.recordFlowTraffic("192.168.1.9", "", 50_000_000, 0, 1))
        assertTrue(fw.snapshotDlpStats().single().flaggedExfil)

        assertFalse((1..14).any { fw.checkPortScanBurst("10.0.0.2", it, 1000L + it) })
        assertTrue(fw.checkPortScanBurst("10.0.0.2", 15, 1015))
        assertFalse(fw.checkPortScanBurst("10.0.0.3", 16, 1016))
    }

    @Test fun pcapWriterWritesAGlobalHeaderAndOneRecordPerPacket() {
        val file = File.createTempFile("cap", ".pcap").apply { deleteOnExit() }
        val packet = PacketCodec.buildIpv4UdpPacket(a, 1, b, 2, byteArrayOf(42))
        PcapWriter(file).use { it.writePacket(packet, timestampMs = 1_234_567) }
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // File size is the 24-byte global header, one 16-byte record header and the packet bytes.
        assertEquals(24 + 16 + packet.size, bytes.limit())
        // Global header as little-endian ints: magic 0xa1b2c3d4, version 2.4 with its two 16-bit
        // parts packed in one int, zero timezone and accuracy, snap length 65535 and link type 101
        // (raw IP, no link-layer header).
        assertEquals(listOf(0xa1b2c3d4.toInt(), 2 or (4 shl 16), 0, 0, 65535, 101), List(6) { bytes.int })
        // The record header splits timestampMs 1,234,567 into 1234 seconds and 567,000
        // microseconds, then gives captured and original length, both the full packet size.
        assertEquals(listOf(1234, 567000, packet.size, packet.size), List(4) { bytes.int })
        // From byte 40, after the 24 + 16 header bytes, the packet is stored unchanged.
        assertEquals(packet.toList(), file.readBytes().drop(40))
    }
}
