/*
 * Drives the Packets tab of MainActivity end to end under Robolectric. startVpn walks the VPN
 * consent flow and builds NetSentinelVpnService by hand, and send writes crafted IPv4 packets into
 * a TunDevice, then waits until the repository's packet list grows. The tests then filter, search,
 * open or block packets through the UI and check the repository's packets, rules, alerts or DLP
 * threshold against what is shown. The tun and vpn fields are filled only by startVpn, so stop can
 * shut both down after each test and does nothing in tests that never start the VPN. The CA test
 * reads the exported certificate back from the files directory and verifies it.
 */
package com.pririnix.sentinel.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.bottomBarTab
import com.pririnix.sentinel.engine.dpi.NetSentinelVpnService
import com.pririnix.sentinel.engine.dpi.PacketCodec
import com.pririnix.sentinel.engine.dpi.TestPackets
import com.pririnix.sentinel.model.PacketAction
import com.pririnix.sentinel.model.PacketProtocol
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.RuleType
import com.pririnix.sentinel.revealAboveBottomBar
import com.pririnix.sentinel.stubs.ShadowTunBuilder
import com.pririnix.sentinel.stubs.ShadowTunVpnService
import com.pririnix.sentinel.stubs.TunDevice
import com.pririnix.sentinel.ui.components.MainNavTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** The Packets tab through MainActivity; packets come in through the VPN service's tun stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class])
class PacketsJobsTest {
    /**
     * Launches MainActivity before each test; compose.activity and every node lookup below depend
     * on it.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each read goes to SentinelApplication.instance as it
     * stands at that moment.
     */
    private val repo get() = SentinelApplication.instance.repository
    /**
     * The cast is needed because Kotlin bytes are signed: 215 is above 127, so it converts only
     * through toByte(), which wraps it to a negative byte with the same bits.
     */
    private val client = byteArrayOf(10, (215).toByte(), 0, 1)
    /**
     * Loopback destination for the UDP and TCP probes built below.
     */
    private val loop = byteArrayOf(127, 0, 0, 1)
    /**
     * Set by startVpn and left null in tests that never start the VPN; the safe calls in stop rely
     * on that.
     */
    private var tun: TunDevice? = null
    private var vpn: NetSentinelVpnService? = null

    /**
     * The service is sent ACTION_STOP first, with start id 2 following the 1 used in startVpn, and
     * only then is the tun device closed.
     */
    @After
    fun stop() {
        vpn?.onStartCommand(Intent(NetSentinelVpnService.ACTION_STOP), 0, 2)
        tun?.close()
    }

    /** On the Packets tab the user taps KÍCH HOẠT DPI; the test plays Android and starts the service the app asked for. */
    private fun startVpn() {
        // Kept in the field so send and the tests can write to it and stop can close it.
        tun = TunDevice()
        compose.bottomBarTab(MainNavTab.PACKETS).performClick()
        tap("KÍCH HOẠT DPI")
        val consent = shadowOf(compose.activity).nextStartedActivityForResult // Android asks for VPN consent; the user allows it
        // Feeds RESULT_OK back for the consent intent; waitForIdle then lets the activity react
        // before the started service is read.
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        compose.waitForIdle()
        val intent = shadowOf(compose.activity.application).nextStartedService
        // Robolectric does not run services by itself, so the recorded intent is used to build and
        // create the service and call onStartCommand with start id 1 directly.
        vpn = Robolectric.buildService(NetSentinelVpnService::class.java, intent).create().startCommand(0, 1).get()
        // Waits on repository state rather than the UI, for up to 5 s.
        compose.waitUntil(5000) { repo.vpnRunning.value }
    }

    private fun send(packet: ByteArray) {
        // The size is taken before the write, so the call returns only after the list has grown
        // past it; if no packet is recorded within 5 s, waitUntil fails the test.
        val count = repo.packets.value.size
        tun!!.write(packet)
        compose.waitUntil(5000) { repo.packets.value.size > count }
    }

    /**
     * The query id is fixed at 7, and the source port 53001 is what the blocking test later looks
     * for in the VPN's reply.
     */
    private fun dnsQuery(name: String) =
        PacketCodec.buildIpv4UdpPacket(client, 53001, byteArrayOf(127, 0, 88, 1), 53, TestPackets.dnsQuery(7, name))

    /**
     * A bare TCP SYN to loopback whose source port is 40000 + port, so syn(23) comes from port
     * 40023, with sequence 1000 and ack 0.
     */
    private fun syn(port: Int) = PacketCodec.buildIpv4TcpPacket(client, 40000 + port, loop, port, 1000, 0, PacketCodec.TCP_SYN)

    /**
     * Rebuilds the text of a packet row so rows can be found by text; it has to match the list's
     * format exactly, including the ➞ arrow and the spaces around it.
     */
    private fun row(p: PacketRecord) = "${p.srcIp}:${p.srcPort} ➞ ${p.dstIp}:${p.dstPort}"

    private fun reveal(matcher: SemanticsMatcher) = compose.revealAboveBottomBar(matcher)

    private fun tap(text: String) = reveal(hasText(text)).performClick()

    /** A chip (selectable), unlike rows and cards that show the same word. */
    private fun select(text: String) = reveal(hasText(text) and isSelectable()).performClick()

    /**
     * Used for the section tabs; unlike select, it does not reveal the node first, so the tab must
     * already be composed.
     */
    private fun tab(text: String) = compose.onNode(hasText(text) and isSelectable()).performClick()

    /**
     * performScrollToNode throws an AssertionError when no composed list item matches, and shown
     * relies on that.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * Passes only when every packet in packets can be scrolled to and no packet in hidden can.
     */
    private fun shown(vararg packets: PacketRecord, hidden: List<PacketRecord>) {
        packets.forEach { scrollTo(row(it)) }
        // A row merely scrolled out of view is not composed either: a hidden row is one that scrolling cannot reach.
        hidden.forEach { assertThrows(AssertionError::class.java) { scrollTo(row(it)) } }
    }

    @Test
    fun filterSearchAndOpenAPacket() {
        startVpn()
        send(dnsQuery("shop.x.test"))
        send(PacketCodec.buildIpv4UdpPacket(client, 5001, loop, 9, "hello".toByteArray()))
        send(syn(23))
        // The packets were sent as DNS, UDP, TCP, yet they destructure as TCP, UDP, DNS, so the
        // repository list holds the newest packet first.
        val (tcp, udp, dns) = repo.packets.value
        assertEquals(listOf(PacketProtocol.TCP, PacketProtocol.UDP, PacketProtocol.DNS), listOf(tcp, udp, dns).map { it.protocol })

        // The DNS query also travels over UDP, but it is classed as DNS, so the UDP chip hides it.
        select("UDP")
        shown(udp, hidden = listOf(tcp, dns))
        select("RỦI RO") // Telnet's port, and in FULL_DPI every payload that DpiInspector's content patterns flag
        shown(tcp, udp, hidden = listOf(dns))
        select("TẤT CẢ")
        // The search text has a leading space and different letter case, yet it still matches only
        // the DNS packet's domain.
        reveal(hasText("IP, cổng, nhãn L7, SNI/Domain...")).performTextInput(" SHOP.x.test")
        shown(dns, hidden = listOf(tcp, udp))
        // Replacing the text with the UDP packet's destination port, 9, leaves only the UDP
        // packet.
        compose.onNodeWithText("IP, cổng, nhãn L7, SNI/Domain...").performTextReplacement("${udp.dstPort}")
        shown(udp, hidden = listOf(tcp, dns))

        // Tapping the row opens the packet's details dialog; after ĐÓNG its title must be gone.
        tap(row(udp))
        compose.onNodeWithText("Phân tích Gói tin #${udp.id} (UDP)").assertIsDisplayed()
        compose.onNodeWithText("Đích:  ${udp.dstIp}:${udp.dstPort}").assertIsDisplayed()
        compose.onNodeWithText("ĐÓNG").performClick()
        compose.onNodeWithText("Phân tích Gói tin #${udp.id} (UDP)").assertDoesNotExist()
    }

    @Test
    fun blockAPacketsDestinationIpDomainAndPort() {
        startVpn()
        val query = dnsQuery("ads.x.test")
        send(query)
        val pkt = repo.packets.value.single()
        // The dialog is opened again for each chip, and the swipe scrolls its vertical list so the
        // chip can be reached.
        listOf("Chặn IP ${pkt.dstIp}", "Chặn SNI/Domain", "Chặn cổng ${pkt.dstPort}").forEach { chip ->
            tap(row(pkt))
            compose.onNode(hasAnyAncestor(isDialog()) and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
                .performTouchInput { swipeUp() }
            compose.onNodeWithText(chip).performClick()
        }
        // Rules are listed newest first, so the three added in the order IP, domain, port read
        // back as port, domain, IP.
        assertEquals(
            listOf(RuleType.BLOCK_PORT to "${pkt.dstPort}", RuleType.BLOCK_DOMAIN to pkt.hostOrSni, RuleType.BLOCK_IP to pkt.dstIp),
            repo.rules.value.take(3).map { it.type to it.value }
        )
        // The same query again is now blocked by the VPN, which answers it itself.
        send(query)
        // The newest record is the repeated query, and it must be marked BLOCKED.
        assertEquals(PacketAction.BLOCKED, repo.packets.value.first().action)
        // Waits for a UDP packet written back to the tun: byte 9 of an IPv4 header is the
        // protocol, and with a 20-byte header bytes 22–23 are the UDP destination port, here
        // 53001, the query's source port.
        tun!!.await { it[9] == PacketCodec.PROTO_UDP.toByte() && PacketCodec.readU16(it, 22) == 53001 }
    }

    @Test
    fun addToggleAndDeleteFirewallRules() {
        // Works without the VPN; rules are edited only on the Firewall & DLP tab.
        compose.bottomBarTab(MainNavTab.PACKETS).performClick()
        tab("Firewall & DLP")
        tap("THÊM QUY TẮC")
        compose.onNodeWithText("THÊM QUY TẮC CHẶN").performClick()
        compose.onNodeWithText("Thêm Quy Tắc DPI / DLP").assertIsDisplayed() // a blank value keeps the dialog open
        // The blank submit left the dialog open, so THÊM QUY TẮC is tapped only before the second
        // rule.
        listOf(Triple(RuleType.BLOCK_IP, "203.0.113.7", "Máy chủ lạ"), Triple(RuleType.BLOCK_PORT, "8081", "")).forEachIndexed { i, (type, value, note) ->
            if (i > 0) tap("THÊM QUY TẮC")
            compose.onNode(hasText(type.name) and hasAnyAncestor(isDialog())).performClick()
            // The value is padded with spaces, but the stored values asserted below have none.
            compose.onNode(hasText("TÊN MIỀN / HOST / IP", substring = true)).performTextInput(" $value ")
            if (note.isNotEmpty()) compose.onNodeWithText("Ghi chú nguyên nhân chặn").performTextInput(note)
            compose.onNodeWithText("THÊM QUY TẮC CHẶN").performClick()
        }
        // Newest first again. The port rule had no note, so its description is built from the
        // type's labelVi and the value, as labelVi: 8081.
        assertEquals(
            listOf(Triple(RuleType.BLOCK_PORT, "8081", "${RuleType.BLOCK_PORT.labelVi}: 8081"), Triple(RuleType.BLOCK_IP, "203.0.113.7", "Máy chủ lạ")),
            repo.rules.value.take(2).map { Triple(it.type, it.value, it.description) }
        )

        // Matches a node whose parent also holds the given text, which is a control inside that
        // rule's card.
        fun inCard(value: String, what: SemanticsMatcher) = reveal(what and hasParent(hasAnyDescendant(hasText(value))))
        // Two clicks on the card's switch turn enabled to false and then back to true.
        inCard("8081", isToggleable()).performClick()
        assertEquals(false, repo.rules.value.first { it.value == "8081" }.enabled)
        inCard("8081", isToggleable()).performClick()
        assertEquals(true, repo.rules.value.first { it.value == "8081" }.enabled)
        // The node with the Button role in the IP rule's card deletes that rule, so only 8081
        // remains of the two.
        inCard("203.0.113.7", SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        assertEquals(listOf("8081"), repo.rules.value.filter { it.value in setOf("8081", "203.0.113.7") }.map { it.value })
        compose.onNodeWithText("203.0.113.7").assertDoesNotExist()
    }

    @Test
    fun setTheDlpThreshold() {
        compose.bottomBarTab(MainNavTab.PACKETS).performClick()
        tab("Firewall & DLP")
        // Selecting the chip writes 250 to the repository, and the same chip must then be shown as
        // selected.
        select("250 MB")
        assertEquals(250, repo.dlpThresholdMb.value)
        compose.onNode(hasText("250 MB") and isSelectable()).assertIsSelected()
    }

    @Test
    fun acknowledgeAllIdsAlertsAndClearThem() {
        startVpn()
        tun!!.write(syn(23)) // refused by the Telnet rule: a firewall alert
        // Waits on the alert count rather than on the packet list, since each SYN is expected to
        // raise one alert.
        compose.waitUntil(5000) { repo.alerts.value.size == 1 }
        tun!!.write(syn(4444)) // a reverse-shell port: an intrusion alert
        compose.waitUntil(5000) { repo.alerts.value.size == 2 }
        val alerts = repo.alerts.value

        // The tab label carries the alert count, here IDS (2).
        tab("IDS (${alerts.size})")
        // Each alert's title must be reachable in the list before the alerts are acknowledged.
        alerts.forEach { scrollTo(it.title) }
        // Acknowledging keeps the alerts stored but drops the header count to 0; only Xóa tất cả
        // empties the list.
        tap("Đã đọc tất cả")
        assertTrue(repo.alerts.value.all { it.acknowledged })
        compose.onNodeWithText("Cảnh Báo Bảo Mật IDS Mới Nhất (0)").assertIsDisplayed()
        compose.onNode(hasText("Cảnh báo IDS") and isSelectable()).assertIsSelected()
        tap("Xóa tất cả")
        assertEquals(0, repo.alerts.value.size)
        compose.onNodeWithText("Đang giám sát và bảo vệ. Không có cảnh báo bất thường nào được ghi nhận.").assertIsDisplayed()
    }

    @Test
    fun shareTheCaCertificate() {
        // The VPN is started first, and the CA install button is on the Firewall & DLP tab.
        startVpn()
        tab("Firewall & DLP")
        tap("CÀI ĐẶT CA TRUST")
        val started = shadowOf(compose.activity)
        var chooser: Intent? = null
        // Up to 60 s, because the key is generated off the main thread; each poll drains the main
        // looper and then reads recorded activities until a chooser turns up.
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idle() // the key is made on Dispatchers.IO; the chooser starts back on the main thread
            // nextStartedActivity returns null once none is left, which ends the sequence; any
            // activities before the chooser are consumed and dropped.
            chooser = generateSequence { started.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/x-x509-ca-cert", share.action to share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI must use the app's FileProvider authority, which is packageName followed by
        // .fileprovider.
        assertEquals("${compose.activity.packageName}.fileprovider", uri.authority)
        // Robolectric cannot open the provider's descriptor (java.io is closed to it): read the file the URI names.
        val cert = java.io.File(compose.activity.filesDir, "exports/${uri.lastPathSegment}").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        // Verifying against its own public key succeeds only when the certificate is signed by its
        // own key.
        cert.verify(cert.publicKey)
        // getBasicConstraints returns -1 unless the certificate is a CA, so 0 or more confirms a
        // CA certificate.
        assertTrue(cert.basicConstraints >= 0)
    }
}
