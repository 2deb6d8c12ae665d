/*
 * Runs the management clients against real local services: SshClientManager and
 * fetchOpenWrtSnapshot over the sshd from LocalDaemons, SnmpClient over its snmpd,
 * MikroTikApiClient over RouterOsApiServer, fetchUniFiSnapshot over UniFiControllerStub, and
 * WakeOnLanSender to a loopback UDP listener. The daemons start once before the class and stop
 * after it, while each stub is opened per test and closed with use. The host-key test restarts the
 * daemons, so tests after it meet a different sshd key.
 */
package com.pririnix.sentinel.engine.mgmt

import com.pririnix.sentinel.engine.mgmt.LocalDaemons.snmpPort
import com.pririnix.sentinel.engine.mgmt.LocalDaemons.sshPort
import com.pririnix.sentinel.model.DhcpLeaseEntry
import com.pririnix.sentinel.stubs.RouterOsApiServer
import com.pririnix.sentinel.stubs.UniFiControllerStub
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The management clients against openssh-server and snmpd started here on loopback ports (user `sentinel` /
 * `sentinel-test` must exist: .ci/run creates it) and against the RouterOS API and UniFi stand-ins.
 */
class ManagementClientsTest {
    @Test fun sshRunsACommandAndTheOpenWrtConnectorReadsLeasesOverIt() = runBlocking {
        // The two commands' output lines come back joined by a newline with no trailing newline:
        // hello, then the login name.
        assertEquals("hello\nsentinel", SshClientManager.executeCommand("127.0.0.1", sshPort, "sentinel", "sentinel-test", "echo hello; id -un").getOrThrow())
        val denied = SshClientManager.executeCommand("127.0.0.1", sshPort, "sentinel", "wrong", "true")
        // A wrong password fails the Result, and the exception message must start with Auth fail.
        assertTrue(denied.exceptionOrNull()!!.message!!.startsWith("Auth fail"))

        // sshd runs on this machine, so the lease file written here is the one the connector finds
        // over SSH.
        val leases = File("/tmp/dhcp.leases")
        // Two lines in the dnsmasq lease layout of expiry, MAC, IP, hostname and client id; the
        // second uses * for an unknown hostname.
        leases.writeText("1700000000 aa:bb:cc:dd:ee:01 192.168.1.50 laptop 01:aa:bb:cc:dd:ee:01\n1700000001 aa:bb:cc:dd:ee:02 192.168.1.51 * *\n")
        try {
            val (snap, rows) = EnterpriseConnectors.fetchOpenWrtSnapshot("127.0.0.1", sshPort, "sentinel", "sentinel-test")
            // MACs are expected upper-cased, the * hostname becomes an empty string and each lease
            // is reported as bound.
            assertEquals(listOf(DhcpLeaseEntry("192.168.1.50", "AA:BB:CC:DD:EE:01", "laptop", "bound"), DhcpLeaseEntry("192.168.1.51", "AA:BB:CC:DD:EE:02", "", "bound")), rows)
            assertEquals(null to "OpenWrt", snap.error to snap.vendorLabel)
        } finally { leases.delete() }
    }

    @Test fun sshKeepsAHostsFirstKeyAndRefusesAnotherOne() = runBlocking {
        // Deleted at once, so the client starts with no known_hosts file and must create it.
        val known = File.createTempFile("known_hosts", "").apply { delete() }
        SshClientManager.knownHostsFile = known
        try {
            SshClientManager.executeCommand("127.0.0.1", sshPort, "sentinel", "sentinel-test", "true").getOrThrow()
            // With a non-default port the entry is keyed as [host]:port.
            assertTrue(known.readText().startsWith("[127.0.0.1]:$sshPort ssh-ed25519 "))
            // Restarting generates a new host key on the same port, so the next connect meets a
            // key that differs from the stored one.
            LocalDaemons.stop(); LocalDaemons.start() // the same address now shows a new host key
            val refused = SshClientManager.executeCommand("127.0.0.1", sshPort, "sentinel", "sentinel-test", "true")
            assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("HostKey has been changed"))
        } finally { SshClientManager.knownHostsFile = null; known.delete() }
    }

    @Test fun snmpWalksTheSystemSubtree() = runBlocking {
        // Walks from the system group root; every returned OID must stay under 1.3.6.1.2.1.1., so
        // the walk has to stop at the end of that subtree.
        val rows = SnmpClient.snmpWalk("127.0.0.1", snmpPort, "public", SnmpClient.MibPreset.SYSTEM.rootOid).getOrThrow()
        assertTrue(rows.all { it.oid.startsWith("1.3.6.1.2.1.1.") })
        assertTrue(rows.first { it.name == "sysDescr" }.value.startsWith("Linux"))
        assertEquals("TimeTicks", rows.first { it.name == "sysUpTime" }.type)
    }

    @Test fun mikroTikDashboardAndBlockIpAgainstTheRouterOsStandIn() = runBlocking {
        RouterOsApiServer("admin", "s3cret").use { router ->
            val info = MikroTikApiClient.fetchDashboard("127.0.0.1", router.port, "admin", "s3cret")!!
            // Total memory above free memory and an uptime ending in s check that the dashboard
            // fields were parsed.
            assertTrue(info.totalMemoryBytes > info.freeMemoryBytes && info.uptime.endsWith("s"))
            MikroTikApiClient.blockIpOnRouter("127.0.0.1", router.port, "admin", "s3cret", targetIp = "203.0.113.9").getOrThrow()
            val list = MikroTikApiClient.executeRawApiCommand("127.0.0.1", router.port, "admin", "s3cret", words = listOf("/ip/firewall/address-list/print")).getOrThrow()
            // The blocked address is read back through a raw print command and must appear once,
            // in the list named NetSentinel_Block.
            assertEquals(listOf("NetSentinel_Block" to "203.0.113.9"), list.map { it["list"] to it["address"] })
            val bad = MikroTikApiClient.blockIpOnRouter("127.0.0.1", router.port, "admin", "nope", targetIp = "203.0.113.9")
            // A wrong password surfaces the router's login error text and code in the Result's
            // exception message.
            assertEquals("MikroTik API lỗi đăng nhập: invalid user name or password (6)", bad.exceptionOrNull()?.message)
        }
    }

    @Test fun uniFiFetchReturnsTheControllersClientsAsLeases() = runBlocking {
        val clients = listOf(mapOf("mac" to "aa:bb:cc:00:00:01", "ip" to "10.1.0.20", "hostname" to "cam-lobby"),
            mapOf("mac" to "aa:bb:cc:00:00:02", "ip" to "10.1.0.21", "hostname" to "pc", "name" to "Kế toán"))
        UniFiControllerStub("ubnt", "pw", clients, listOf(mapOf("mac" to "f0:9f:c2:00:00:01", "model" to "U6LR"))).use { ctl ->
            val (snap, leases) = EnterpriseConnectors.fetchUniFiSnapshot(ctl.baseUrl, "ubnt", "pw", allowSelfSignedLan = true)
            // MACs come back upper-cased, and leases keep the controller's client order.
            assertEquals(listOf(DhcpLeaseEntry("10.1.0.20", "AA:BB:CC:00:00:01", "cam-lobby"), DhcpLeaseEntry("10.1.0.21", "AA:BB:CC:00:00:02", "Kế toán")), leases)
            assertEquals("UniFi OK • 2 client(s)", snap.summary)
        }
    }

    @Test fun wakeOnLanMagicPacketArrivesAtTheConfiguredBroadcastAddress() = runBlocking {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { listener ->
            listener.soTimeout = 5000
            // The sender is expected to take its broadcast address from this property, so the
            // packet reaches the loopback listener.
            System.setProperty("netsentinel.wol.broadcast", "127.0.0.1")
            // The MAC is given with dashes, which the sender must accept as separators.
            WakeOnLanSender.send("AA-BB-CC-DD-EE-0F", port = listener.localPort).getOrThrow()
            val got = DatagramPacket(ByteArray(200), 200).also { listener.receive(it) }
            val mac = byteArrayOf(0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte(), 0xDD.toByte(), 0xEE.toByte(), 0x0F)
            // A magic packet is six 0xFF bytes then the MAC 16 times, 6 + 96 = 102 bytes;
            // comparing only got.length bytes checks nothing extra was sent.
            assertEquals((ByteArray(6) { -1 } + List(16) { mac }.reduce(ByteArray::plus)).toList(), got.data.copyOf(got.length).toList())
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun startDaemons() = LocalDaemons.start()
        @AfterClass @JvmStatic fun stopDaemons() = LocalDaemons.stop()
    }
}
