/*
 * Starts the telemetry collector service under Robolectric on free UDP ports that are chosen
 * through system properties. It then sends one syslog line over loopback and checks that the
 * shared application repository holds a syslog-security alert from the sender and a SYSLOG packet.
 * The service is created once and driven only through onStartCommand with the start and stop
 * actions. The port properties are set before the start command is delivered.
 */
package com.pririnix.sentinel.engine.mgmt

import android.content.Intent
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.PacketProtocol
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryCollectorServiceTest {
    @Test fun aSyslogDatagramOnItsPortBecomesAPacketAndAnAlert() {
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so that the
        // service can bind the same number.
        val port = DatagramSocket(0).use { it.localPort }
        System.setProperty("netsentinel.collector.syslogPort", "$port")
        // The NetFlow port is also moved to a free one, so the collector never tries a fixed port
        // that may be taken on the test host.
        System.setProperty("netsentinel.collector.netflowPort", "${DatagramSocket(0).use { it.localPort }}")
        val service = Robolectric.buildService(TelemetryCollectorService::class.java).create().get()
        service.onStartCommand(Intent(TelemetryCollectorService.ACTION_START), 0, 1)
        val repo = SentinelApplication.instance.repository
        val line = "<34>Oct 11 22:14:15 gw sshd[42]: Failed password for root from 10.0.0.66".toByteArray()
        DatagramSocket().use { sender ->
            // The receive loop binds on its own thread: send until the first datagram is taken in.
            val deadline = System.currentTimeMillis() + 10_000
            while (repo.alerts.value.none { it.category == AlertCategory.SYSLOG_SECURITY } && System.currentTimeMillis() < deadline) {
                sender.send(DatagramPacket(line, line.size, InetAddress.getByName("127.0.0.1"), port))
                Thread.sleep(100)
            }
        }
        service.onStartCommand(Intent(TelemetryCollectorService.ACTION_STOP), 0, 2)
        // single requires exactly one syslog-security alert, even though the loop may have sent
        // the line several times before the first one was taken in.
        val alert = repo.alerts.value.single { it.category == AlertCategory.SYSLOG_SECURITY }
        assertEquals("127.0.0.1", alert.sourceIp)
        // first() throws NoSuchElementException when no packet was recorded, so an empty packet
        // list fails here as well.
        assertEquals(PacketProtocol.SYSLOG, repo.packets.value.first().protocol)
    }
}
