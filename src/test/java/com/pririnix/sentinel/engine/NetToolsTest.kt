package com.pririnix.sentinel.engine

import com.pririnix.sentinel.engine.wan.RawSocketTool
import com.pririnix.sentinel.engine.wan.SslCertificateAuditor
import com.pririnix.sentinel.stubs.RouterOsRestStub
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetToolsTest {
    private val lo = InetAddress.getByName("127.0.0.1")

    @Test
    fun rawSocketToolShowsTcpAndUdpEchoReplies() {
        // Port 0 takes a free port, which is read back through localPort.
        ServerSocket(0, 1, lo).use { tcp ->
            DatagramSocket(0, lo).use { udp ->
                thread(isDaemon = true) { tcp.accept().use { s -> val b = ByteArray(64); val n = s.getInputStream().read(b); s.getOutputStream().write(b, 0, n) } }
                thread(isDaemon = true) { val p = DatagramPacket(ByteArray(64), 64); udp.receive(p); udp.send(DatagramPacket(p.data, p.length, p.socketAddress)) }

                val tcpOut = RawSocketTool.send("127.0.0.1", tcp.localPort, isUdp = false, payload = "PING sentinel", isHex = false)
                // "PING sentinel" is 13 characters, so 13 bytes come back, shown both as text and
                // as hex.
                assertTrue(tcpOut, tcpOut.contains("Nhận 13 byte") && tcpOut.contains("PING sentinel") && tcpOut.contains("50 49 4E 47"))

                // With isHex true the payload is four hex pairs, so 4 bytes go out and return,
                // shown in uppercase hex.
                val udpOut = RawSocketTool.send("127.0.0.1", udp.localPort, isUdp = true, payload = "de ad 42 65", isHex = true)
                assertTrue(udpOut, udpOut.contains("Nhận 4 byte") && udpOut.contains("DE AD 42 65"))
            }
        }
    }

    @Test
    fun sslAuditReportsSelfSignedCertificateWithSansAndDaysLeft() {
        RouterOsRestStub("admin", "pw").use { tls ->
            val r = SslCertificateAuditor.audit("127.0.0.1", tls.port)
            assertNull(r.error)
            assertTrue(r.isSelfSigned)
            assertEquals(listOf("router.lan", "127.0.0.1"), r.sans)
            // daysRemaining is passed as the message so a miss shows the count; the range accepts
            // either 29 or 30.
            assertTrue("${r.daysRemaining}", r.daysRemaining in 29..30)
            assertTrue(r.subject, r.subject.contains("CN=router.lan"))
            assertTrue(r.protocol.startsWith("TLS") && r.cipherSuite.startsWith("TLS_"))
        }
    }
}
