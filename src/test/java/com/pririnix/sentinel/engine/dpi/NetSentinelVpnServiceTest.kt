package com.pririnix.sentinel.engine.dpi

import android.content.Intent
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.PacketAction
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.VpnInspectionMode
import com.pririnix.sentinel.stubs.ShadowTunBuilder
import com.pririnix.sentinel.stubs.ShadowTunVpnService
import com.pririnix.sentinel.stubs.TunDevice
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The VPN service over the tun stand-in, relaying to dnsmasq and a TCP echo server on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class])
class NetSentinelVpnServiceTest {
    private val client = byteArrayOf(10, (215).toByte(), 0, 1)
    private lateinit var tun: TunDevice
    private lateinit var vpn: NetSentinelVpnService
    /**
     * A getter, so the repository is read from the running application instance on every access.
     */
    private val repo get() = SentinelApplication.instance.repository

    @Before fun start() {
        tun = TunDevice()
        // The service is created through Robolectric, then driven by calling onStartCommand
        // directly with intents via command.
        vpn = Robolectric.buildService(NetSentinelVpnService::class.java).create().get()
        command(NetSentinelVpnService.ACTION_START)
    }

    @After fun stop() { command(NetSentinelVpnService.ACTION_STOP); tun.close() }

    private fun command(action: String) = vpn.onStartCommand(Intent(action), 0, 1)

    /**
     * SYN with sequence 1000 from client port 40000 + port % 1000, so each port in a short run
     * gets its own client port, e.g. 61015 maps to 40015.
     */
    private fun syn(dst: ByteArray, port: Int) =
        tun.write(PacketCodec.buildIpv4TcpPacket(client, 40000 + port % 1000, dst, port, 1000, 0, PacketCodec.TCP_SYN))

    private fun tcpFrom(port: Int): PacketCodec.TcpSegment {
        // Byte 9 is the IPv4 protocol and offset 20 is the TCP source port when the IP header has
        // no options, so this waits for a segment sent back from the given port.
        val p = tun.await { it[9] == PacketCodec.PROTO_TCP.toByte() && PacketCodec.readU16(it, 20) == port }
        return PacketCodec.parseTcp(p, PacketCodec.parseIpv4(p)!!)!!
    }

    @Test fun dnsQueryIsAnsweredByTheUpstreamAndCapturedToPcap() {
        // The first toggle starts capture and the second, after the exchange, stops it; only then
        // is lastPcapPath read.
        command(NetSentinelVpnService.ACTION_TOGGLE_PCAP)
        val query = TestPackets.dnsQuery(0x4242, "a.x.test")
        tun.write(PacketCodec.buildIpv4UdpPacket(client, 53000, byteArrayOf(10, (215).toByte(), 0, 2), 53, query))
        val reply = tun.await { it[9] == PacketCodec.PROTO_UDP.toByte() }
        // Skipping 28 bytes drops the 20-byte IP header and 8-byte UDP header to reach the DNS
        // message.
        val dns = DpiInspector.parseDnsPacket(reply.copyOfRange(28, reply.size))!!
        assertEquals(0x4242 to listOf("127.0.0.9"), dns.transactionId to dns.answerIps)
        command(NetSentinelVpnService.ACTION_TOGGLE_PCAP)

        val pcap = File(repo.lastPcapPath.value!!)
        assertEquals(File(vpn.filesDir, "exports"), pcap.parentFile)
        // Expected size: 24-byte pcap header, then a 16-byte record header and the query packet of
        // 28 + query.size bytes, then another record header and the reply packet, so both
        // directions were captured.
        assertEquals(24L + 16 + 28 + query.size + 16 + reply.size, pcap.length())
        assertTrue(repo.packets.value.any { it.hostOrSni == "a.x.test" && it.dstIp == "127.0.53.1" })
        assertTrue(repo.packets.value.any { it.l7Summary == "DNS Reply a.x.test -> 127.0.0.9" })
    }

    @Test fun tcpIsRelayedToALoopbackPeerAndABlockedPortIsReset() {
        repo.setVpnMode(VpnInspectionMode.METADATA)
        ServerSocket(0).use { server ->
            Thread { server.accept().use { s -> val b = ByteArray(64); val n = s.getInputStream().read(b); s.getOutputStream().write(b, 0, n) } }.start()
            val loop = byteArrayOf(127, 0, 0, 1)
            syn(loop, server.localPort)
            val synAck = tcpFrom(server.localPort)
            assertEquals(PacketCodec.TCP_SYN or PacketCodec.TCP_ACK, synAck.flags)
            val hello = "hello relay".toByteArray()
            // Completes the handshake and sends data: sequence 1001 follows the SYN's 1000, and
            // the ack is the service's initial sequence plus one.
            tun.write(PacketCodec.buildIpv4TcpPacket(client, 40000 + server.localPort % 1000, loop, server.localPort, 1001, synAck.seqNum + 1, PacketCodec.TCP_PSH or PacketCodec.TCP_ACK, payload = hello))
            // A TCP packet over 40 bytes carries payload, since both headers are 20 bytes without
            // options; the echoed text starts at offset 40.
            val data = tun.await { it[9] == PacketCodec.PROTO_TCP.toByte() && it.size > 40 }
            assertEquals("hello relay", String(data, 40, data.size - 40))
            val record = repo.packets.value.first { it.dstPort == server.localPort }
            assertEquals(PacketAction.ALLOWED to RiskLevel.SAFE, record.action to record.risk)
        }
        syn(byteArrayOf(10, 0, 0, 7), 23)
        assertTrue(tcpFrom(23).isRst)
        assertEquals(PacketAction.BLOCKED, repo.packets.value.first { it.dstPort == 23 }.action)
    }

    @Test fun aSynRepeatedWhileTheUpstreamConnectIsPendingStillGetsItsSynAck() {
        ServerSocket(0, 1).use { server ->
            // with its accept queue full, the listener holds each new connect until the queue is drained
            val queued = List(2) { Socket("127.0.0.1", server.localPort) }
            val loop = byteArrayOf(127, 0, 0, 1)
            // The second SYN arrives 300 ms after the first while the upstream connect is still
            // pending; the queue is drained only afterwards, and a SYN-ACK must still come once
            // the connect completes.
            syn(loop, server.localPort); Thread.sleep(300); syn(loop, server.localPort); Thread.sleep(300)
            queued.forEach { server.accept().close(); it.close() }
            assertEquals(PacketCodec.TCP_SYN or PacketCodec.TCP_ACK, tcpFrom(server.localPort).flags)
        }
    }

    @Test fun portScanBurstRaisesItsAlertAndIsRateLimited() {
        val loop = byteArrayOf(127, 0, 0, 1)
        // Each SYN goes to a different loopback port and waits for the reply before the next;
        // fifteen ports is where checkPortScanBurst first returns true in DpiEnginesTest, and the
        // last one is expected RATE_LIMITED.
        for (port in 61001..61015) { syn(loop, port); tcpFrom(port) }
        assertTrue(repo.alerts.value.any { it.category == AlertCategory.ATTACK_INTRUSION && it.title.contains("Port Scan") })
        assertEquals(PacketAction.RATE_LIMITED, repo.packets.value.first { it.dstPort == 61015 }.action)
    }

    companion object {
        private var dnsmasq: Process? = null

        @BeforeClass @JvmStatic fun startResolver() {
            // Must be set before any service starts, pointing the service's DNS upstream at the
            // dnsmasq below.
            System.setProperty("netsentinel.vpn.dnsUpstream", "127.0.53.1")
            dnsmasq = ProcessBuilder("dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts", "--port=53", "--pid-file=",
                "--listen-address=127.0.53.1", "--bind-interfaces", "--address=/x.test/127.0.0.9", "--user=root")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // A fixed 300 ms wait with no readiness check gives dnsmasq time to bind before the
            // first test.
            Thread.sleep(300)
        }

        @AfterClass @JvmStatic fun stopResolver() { dnsmasq?.destroy() }
    }
}
