/*
 * Drives the IT toolbox on the WAN_TOOLS tab through MainActivity: openTool opens one tool by its
 * chip, type and click fill in and run it, and results are read from MainViewModel or found as
 * text in the scrolling list. Every network target is local, namely threads serving loopback
 * sockets, a Dnsmasq instance, WhoisStub servers and a UDP listener. System properties point the
 * app's DNS port, WHOIS server and WoL broadcast at those endpoints. Their earlier values are
 * captured when the test instance is built and put back after each test.
 */
package com.pririnix.sentinel.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.bottomBarTab
import com.pririnix.sentinel.bringToTop
import com.pririnix.sentinel.engine.wan.Dnsmasq
import com.pririnix.sentinel.stubs.WhoisStub
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.MainNavTab
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The IT toolbox of the WAN & tools tab, each tool driven from its chip against loopback servers. */
@RunWith(RobolectricTestRunner::class)
class ToolboxJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up from the activity's ViewModelStore on each read, so it is the same MainViewModel
     * the screen uses.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val props = listOf("netsentinel.dns.port", "netsentinel.whois.server", "netsentinel.wol.broadcast")
    /**
     * Captured when the test instance is built, before any test changes the properties; null means
     * the property was unset.
     */
    private val saved = props.associateWith { System.getProperty(it) }

    /**
     * Unset properties are cleared rather than set, since System.setProperty rejects a null value.
     */
    @After
    fun restore() = saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }

    private fun openTool(chip: String) {
        compose.bottomBarTab(MainNavTab.WAN_TOOLS).performClick()
        compose.onNodeWithText("Bộ công cụ IT Pro").performClick()
        // hasClickAction skips plain text that carries the same word, and the chip is scrolled
        // into view before the click.
        compose.onNode(hasText(chip) and hasClickAction()).performScrollTo().performClick()
    }

    /**
     * Replaces the field's whole text, so a second call on the same field leaves only the new
     * value.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun click(text: String) = compose.bringToTop(hasText(text) and hasClickAction()).performClick()

    /** Waits until the toolbox list holds [text], scrolled into view. */
    private fun shows(text: String) = compose.waitUntil(15_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Waits until the snackbar shows [text]. */
    private fun toast(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun portScanListsTheOpenPortsWithBanners() {
        val lo = InetAddress.getByName("127.0.0.38")
        val redis = ServerSocket(6379, 4, lo)
        val web = ServerSocket(8080, 4, lo)
        listOf(redis, web).forEach { server ->
            thread(isDaemon = true) {
                // Accepts until the socket is closed; runCatching swallows the exception accept
                // throws once the finally block closes it, and the loop then ends.
                while (!server.isClosed) runCatching {
                    server.accept().use { s ->
                        if (server === web) s.getInputStream().read(ByteArray(256))
                        val reply = if (server === web) "HTTP/1.0 200 OK\r\nServer: sentinel-web\r\n\r\n" else "-NOAUTH port ${s.localPort}\r\n"
                        s.getOutputStream().write(reply.toByteArray())
                    }
                }
            }
        }
        try {
            openTool("Port Scan")
            // The host is typed with spaces around it.
            type("Host / IP", " 127.0.0.38 ")
            click("Quét cổng")
            // Waits until the scan has stopped and holds at least two results. Other open ports
            // may be listed too, so only 6379 and 8080 are kept, and they must come in ascending
            // order.
            compose.waitUntil(15_000) { !vm.portScanBusy.value && vm.portScanResults.value.size >= 2 }
            assertEquals(listOf(6379, 8080), vm.portScanResults.value.map { it.port }.filter { it == 6379 || it == 8080 })
            shows("Banner: -NOAUTH port 6379")
            // The HTTP banner is shown as its status line and its Server header joined by •.
            shows("Banner: HTTP/1.0 200 OK • sentinel-web")
        } finally {
            redis.close(); web.close()
        }
    }

    @Test
    fun dnsDigAsksTheGivenServerForTheChosenType() {
        // Dnsmasq answers MX for example.test with preferences 10 and 20, and --local=/test/ makes
        // it answer names under test only from its own data.
        Dnsmasq("--local=/test/", "--mx-host=example.test,mail1.example.test,10", "--mx-host=example.test,mail2.example.test,20").use { dns ->
            System.setProperty("netsentinel.dns.port", dns.port.toString())
            openTool("DNS Dig")
            type("Tên miền", "example.test")
            type("DNS Server", "127.0.0.1")
            // Chooses the MX record type before Dig runs.
            click("MX")
            click("Dig")
            shows("example.test (MX) @ 127.0.0.1")
            shows("NOERROR")
            shows("->  10 mail1.example.test")
            shows("->  20 mail2.example.test")
        }
    }

    @Test
    fun whoisFollowsTheIanaReferralToTheRegistry() {
        // The registry stub holds the record, and the stub set as the WHOIS server only refers to
        // the registry, so the result has to name the registry reached through that referral.
        WhoisStub(records = mapOf("sentinel.test" to "Domain Name: SENTINEL.TEST\nRegistrar: Loopback Registrar")).use { registry ->
            WhoisStub(referTo = registry.address).use { iana ->
                System.setProperty("netsentinel.whois.server", iana.address)
                openTool("WHOIS")
                type("example.com / 1.1.1.1", "sentinel.test")
                click("Tra cứu")
                shows("% Máy chủ: ${registry.address} (IANA referral)")
                shows("Registrar: Loopback Registrar")
            }
        }
    }

    @Test
    fun subnetCalculatorSplitsTheCidrAndRejectsABadOne() {
        openTool("CIDR / VLSM")
        type("CIDR", "10.20.30.40/27")
        shows("Kết quả Subnet 10.20.30.40/27")
        shows("10.20.30.63")
        shows("• 10.20.30.32/28")
        shows("• 10.20.30.48/28")
        // 400 is outside the 0–255 range of an octet, so the same field now shows the format
        // error.
        type("CIDR", "10.20.30.400/27")
        shows("Định dạng không hợp lệ")
    }

    @Test
    fun rawCraftSendsTcpTextAndUdpHexToEchoServers() {
        val lo = InetAddress.getByName("127.0.0.1")
        // Port 0 lets the OS choose free ports, which are read back through localPort.
        ServerSocket(0, 1, lo).use { tcp ->
            DatagramSocket(0, lo).use { udp ->
                thread(isDaemon = true) { tcp.accept().use { s -> val b = ByteArray(64); val n = s.getInputStream().read(b); s.getOutputStream().write(b, 0, n) } }
                thread(isDaemon = true) { val p = DatagramPacket(ByteArray(64), 64); udp.receive(p); udp.send(DatagramPacket(p.data, p.length, p.socketAddress)) }
                openTool("TCP/UDP Craft")
                type("Target Host", "127.0.0.1")
                type("Port", "${tcp.localPort}")
                type("Payload (Text)", "HELLO sentinel")
                click("Gửi gói TCP")
                // HELLO sentinel is 14 bytes, and the echo is shown as a byte count and a hex dump
                // whose first seven bytes are checked.
                shows("Nhận 14 byte")
                shows("48 45 4C 4C 4F 20 73")

                // Switching to UDP and hex mode changes the payload field's label, so the hex
                // label is the one typed into afterwards.
                click("UDP")
                click("Hex")
                type("Port", "${udp.localPort}")
                type("Payload (Hex, VD: 48 45 4C 4C 4F)", "ca fe 01")
                click("Gửi gói UDP")
                // ca fe 01 parses to three bytes, which are echoed back and shown in upper case.
                shows("Nhận 3 byte")
                shows("CA FE 01")
            }
        }
    }

    @Test
    fun wakeOnLanSendsTheMagicPacketAndRejectsABadMac() {
        // The sender uses UDP port 9 (root binds it; the tests run as root).
        DatagramSocket(9, InetAddress.getByName("127.0.0.1")).use { listener ->
            listener.soTimeout = 15_000
            System.setProperty("netsentinel.wol.broadcast", "127.0.0.1")
            openTool("Wake-on-LAN")
            type("MAC Address", "3c-7a-8a-01-02-0f")
            click("Send Magic Packet")
            // receive blocks for at most the 15 s soTimeout set above.
            val packet = DatagramPacket(ByteArray(256), 256).also { listener.receive(it) }
            val mac = byteArrayOf(0x3c, 0x7a, 0x8a.toByte(), 0x01, 0x02, 0x0f)
            // A magic packet is 6 bytes of 0xFF followed by the MAC repeated 16 times, 6 + 16 × 6
            // = 102 bytes.
            assertArrayEquals(ByteArray(6) { -1 } + (1..16).flatMap { mac.toList() }, packet.data.copyOf(packet.length))
            toast("tới 3c-7a-8a-01-02-0f qua 127.0.0.1:9")

            // Only four octets are given, and the error message quotes the input exactly as typed.
            type("MAC Address", "3c:7a:8a:01")
            click("Send Magic Packet")
            toast("Lỗi WoL: Địa chỉ MAC không hợp lệ: 3c:7a:8a:01")
        }
    }

    @Test
    fun ouiLookupNamesTheVendorOrARandomMac() {
        openTool("MAC OUI")
        // The OUI is the first three octets, 4c-5e-0c.
        type("MAC / OUI", "4c-5e-0c-aa-bb-cc")
        shows("MikroTik • Router / Gateway")
        // 0xDA has the locally administered bit (0x02) set, so this address carries no vendor OUI.
        type("MAC / OUI", "DA:11:22:33:44:55")
        shows("MAC Ngẫu nhiên (Private/Random) • Di động / Tablet")
    }
}
