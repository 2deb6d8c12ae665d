/*
 * Drives the WAN & tools tab through MainActivity: the WAN refresh, speed test, SLA ping monitor,
 * SSL audit, report export, and the Ping Pro and Traceroute tools. Tests point the app at local
 * servers through system properties for the integrity resolver, DNS port, speed-test base URL and
 * IP info URL, or at loopback sockets. They then wait on MainViewModel or repository state and
 * check the text shown. The properties are captured when the test instance is built and restored
 * after each test. Conscrypt is turned off for the class, so TLS in the SSL audit uses the JDK's
 * provider.
 */
package com.pririnix.sentinel.jobs

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.bottomBarTab
import com.pririnix.sentinel.bringToTop
import com.pririnix.sentinel.engine.wan.Dnsmasq
import com.pririnix.sentinel.stubs.IpInfoStub
import com.pririnix.sentinel.stubs.SpeedTestStub
import com.pririnix.sentinel.stubs.TestCertificates
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.MainNavTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Locale
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** The WAN & tools tab (WAN / SLA / SSL segment and the IT toolbox), driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WanJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved on each read from the activity's ViewModelStore, so it is the screen's own
     * MainViewModel.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val props = listOf("netsentinel.dns.integrityResolver", "netsentinel.dns.port", "netsentinel.speedtest.baseUrl", "netsentinel.wan.ipInfoUrl")
    private val saved = props.associateWith { System.getProperty(it) }

    /**
     * Properties that were unset are cleared, since System.setProperty rejects null.
     */
    @After fun restore() = saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }

    /**
     * Matches substrings, whereas tap needs the exact text.
     */
    private fun scrollTo(text: String) = compose.bringToTop(hasText(text, substring = true))

    private fun tap(text: String) = compose.bringToTop(hasText(text)).performClick()

    /**
     * Returns false instead of failing, so waitUntil can poll it.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String) = compose.waitUntil(20_000) { shown(text) }

    /**
     * Opens the toolbox section, then scrolls to the tool's node and clicks it.
     */
    private fun toolbox(tool: String) {
        compose.bottomBarTab(MainNavTab.WAN_TOOLS).performClick()
        compose.onNodeWithText("Bộ công cụ IT Pro").performClick()
        compose.onNodeWithText(tool).performScrollTo().performClick()
    }

    @Test
    fun refreshReadsTheNetworkChecksDnsAndFillsTheRouterCommands() {
        val place = IpInfoStub.Record("Viettel Test ISP", "AS64512", "Hà Nội", "VN")
        Dnsmasq("--address=/one.one.one.one/1.1.1.1", "--address=/one.one.one.one/1.0.0.1").use { dns -> IpInfoStub(mapOf("127.0.0.1" to place)).use { ipInfo ->
            System.setProperty("netsentinel.wan.ipInfoUrl", ipInfo.url)
            System.setProperty("netsentinel.dns.integrityResolver", "127.0.0.1")
            System.setProperty("netsentinel.dns.port", dns.port.toString())
            val cm = compose.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            shadowOf(cm).setLinkProperties(cm.activeNetwork!!, LinkProperties().apply {
                interfaceName = "wlan0"
                addLinkAddress(LinkAddress(InetAddress.getByName("192.168.77.23"), 24))
                addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName("192.168.77.1"), "wlan0", RouteInfo.RTN_UNICAST))
                addDnsServer(InetAddress.getByName("127.0.0.1"))
                addDnsServer(InetAddress.getByName("192.168.77.53"))
            })
            compose.bottomBarTab(MainNavTab.WAN_TOOLS).performClick()
            scrollTo("Đồng bộ Lưu lượng")
            // Before the refresh, the router command holds <IP-DIEN-THOAI> in place of the phone's
            // address.
            assertTrue(shown("remote=<IP-DIEN-THOAI> remote-port=5140"))
            // The refresh control is the clickable node beside the WAN section title; Export audit
            // report is another clickable sibling there, so it is excluded.
            compose.bringToTop(hasClickAction() and hasAnySibling(hasText("Thông tin Đường truyền WAN & Biên mạng")) and
                !hasText("Export audit report")).performClick()
            waitShown("DNS toàn vẹn (1.1.1.1 & DNS nội bộ 127.0.0.1 khớp chuẩn)")
            waitShown("${place.asn} • ${place.city}, ${place.country}") // the stand-in saw the request come from 127.0.0.1
            listOf("127.0.0.1", place.org).forEach { assertTrue(it, compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }
            // No MAC is known for the gateway, so it is shown with MAC N/A.
            compose.onNodeWithText("192.168.77.1 (MAC N/A)").assertExists()
            // DNS servers are joined with a comma and a space, in the order they were added.
            compose.onNodeWithText("127.0.0.1, 192.168.77.53").assertExists()
            assertEquals("192.168.77.0/24", vm.repo.localNetwork.value.subnetCidr)
            scrollTo("Đồng bộ Lưu lượng")
            assertTrue(shown("remote=192.168.77.23 remote-port=5140"))
            assertTrue(shown("/ip traffic-flow target add dst-address=192.168.77.23 port=2055 version=5"))
        } }
    }

    @Test
    fun speedTestMeasuresDownloadAndUpload() {
        SpeedTestStub().use { server ->
            System.setProperty("netsentinel.speedtest.baseUrl", server.baseUrl)
            compose.bottomBarTab(MainNavTab.WAN_TOOLS).performClick()
            tap("Đo tốc độ")
            // Waits until the test is idle and a positive upload rate is stored, for up to 60 s.
            compose.waitUntil(60_000) { !vm.speedTestBusy.value && vm.repo.wanTelemetry.value.uploadMbps > 0.0 }
            val wan = vm.repo.wanTelemetry.value
            assertTrue(wan.downloadMbps > 0.0)
            // Formatted with one decimal and Locale.US, so a rate of 12.345 is looked for as 12.3
            // Mbps with a dot separator.
            waitShown(String.format(Locale.US, "%.1f Mbps", wan.downloadMbps))
            compose.onNodeWithText(String.format(Locale.US, "%.1f Mbps", wan.uploadMbps)).assertExists()
            compose.onNodeWithText(wan.speedTestStatus).assertExists()
        }
    }

    @Test
    fun slaMonitorPingsTheCustomTargetsAddedOnce() {
        compose.bottomBarTab(MainNavTab.WAN_TOOLS).performClick()
        // The add button: clickable, beside a text field, not a switch, and a sibling of the Giám
        // sát SLA Đa điểm title.
        val add = hasClickAction() and hasAnySibling(hasSetTextAction()) and !isToggleable() and
            hasAnySibling(hasText("Giám sát SLA Đa điểm", substring = true))
        for (host in listOf("127.0.0.1", "localhost", " 127.0.0.1")) {
            // Brings the add button into view before the host is typed.
            compose.bringToTop(add)
            compose.onNodeWithText("Host / IP").performTextInput(host)
            compose.onNode(add).performClick()
        }
        waitShown("127.0.0.1 đã có trong danh sách SLA")
        assertEquals(listOf("127.0.0.1", "localhost"), vm.repo.pingTargets.value.map { it.host })
        // The monitor switch is the toggleable sibling of the same title.
        val monitor = isToggleable() and hasAnySibling(hasText("Giám sát SLA Đa điểm", substring = true))
        compose.bringToTop(monitor).performClick()
        // Monitoring runs until every target has sent at least one ping, and then the switch is
        // turned off.
        compose.waitUntil(20_000) { vm.repo.pingTargets.value.all { it.sent >= 1 } }
        compose.bringToTop(monitor).performClick()
        val targets = vm.repo.pingTargets.value
        // Loopback pings must lose nothing and record a non-negative RTT; the target list serves
        // as the failure message.
        assertTrue(targets.toString(), targets.all { it.lost == 0 && it.lastRttMs >= 0 })
        scrollTo("localhost")
        // Loss 0.0% (0/ matches whatever count was sent.
        waitShown("Loss 0.0% (0/")
    }

    @Test
    fun sslAuditGradesTheCertificateAndReportsAFailedHandshake() {
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // A self-signed server context whose certificate names portal.local and 127.0.0.1.
        val (ctx, _) = TestCertificates.selfSignedServerContext("Chi nhánh Đà Nẵng", listOf("portal.local", "127.0.0.1"), 10)
        val server = ctx.serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress()) as SSLServerSocket
        thread(isDaemon = true) {
            // Each connection completes the handshake and then blocks reading until the client
            // closes; errors, including the one after the server closes, are swallowed.
            while (!server.isClosed) runCatching { (server.accept() as SSLSocket).use { it.startHandshake(); it.inputStream.read() } }
        }
        server.use {
            compose.bottomBarTab(MainNavTab.WAN_TOOLS).performClick()
            // The closed port goes first and its failed handshake grades D; the live server grades
            // C, and its certificate details are checked after the loop.
            for (port in listOf(closed, server.localPort)) {
                scrollTo("SSL CERT AUDIT")
                compose.onNodeWithText("Domain / IP").performTextReplacement("127.0.0.1")
                compose.onNodeWithText("Port").performTextReplacement("$port")
                compose.onNodeWithText("Audit").performClick()
                // Matching on the port ensures the result belongs to this audit and not the
                // previous one.
                compose.waitUntil(20_000) { !vm.sslBusy.value && vm.sslAuditResult.value?.port == port }
                if (port == closed) waitShown("GRADE D") else waitShown("GRADE C")
            }
        }
        // These checks read the last result, the audit of the live TLS server.
        assertTrue(vm.sslAuditResult.value!!.issuer.contains("CN=Chi nhánh Đà Nẵng"))
        compose.onNodeWithText("portal.local, 127.0.0.1").assertExists()
        compose.onNodeWithText("• Certificate expires in 9 day(s)").assertExists()
        compose.onNodeWithText("• Self-signed certificate (not trusted by clients)").assertExists()
    }

    @Test
    fun reportsAreExportedAndShared() {
        compose.bottomBarTab(MainNavTab.WAN_TOOLS).performClick()
        scrollTo("Generate SLA Artifact")
        compose.onNodeWithText("Note").performTextInput("Cáp quang đứt lúc 14:05")
        tap("Generate SLA Artifact (txt)")
        // Waits for the toast, whose text holds the file name after ': '.
        waitShown("Đã tạo SLA artifact: NetSentinel_SLA_")
        val exports = File(compose.activity.filesDir, "exports")
        // Takes the text after the first ': ', so Đã tạo SLA artifact: NetSentinel_SLA_… yields
        // the file name NetSentinel_SLA_….
        val sla = vm.toastMessage.value!!.substringAfter(": ")
        assertTrue(File(exports, sla).readText().contains("## Ghi chú\nCáp quang đứt lúc 14:05"))

        // Finds the next chooser among recorded activities, checks that it shares text/markdown
        // through the app's FileProvider, and returns the exported file's text.
        fun shared(): String {
            val started = shadowOf(compose.activity)
            // first throws NoSuchElementException if the sequence ends at null before a chooser
            // appears.
            val chooser = generateSequence { started.nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("text/markdown", send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("com.pririnix.sentinel.fileprovider", uri.authority)
            return File(exports, uri.lastPathSegment!!).readText()
        }
        compose.bringToTop(hasText("Export audit report")).performSemanticsAction(SemanticsActions.OnClick)
        val audit = shared()
        assertTrue(audit.startsWith("# NetSentinel OS – Báo cáo kiểm toán bảo mật"))
        compose.bringToTop(hasText("Share Complete Report")).performSemanticsAction(SemanticsActions.OnClick)
        // Both reports may differ in their first three lines, but everything after them must
        // match.
        assertEquals(audit.lines().drop(3), shared().lines().drop(3))
        // At least one NetSentinel_Audit_ file must exist in exports.
        assertFalse(exports.listFiles()!!.none { it.name.startsWith("NetSentinel_Audit_") })
    }

    @Test
    fun pingProStartsAndStops() {
        toolbox("Ping Pro")
        // With the host field empty, Ping only shows a prompt and does not start.
        tap("Ping")
        waitShown("Nhập IP/tên miền cần ping")
        assertFalse(vm.pingRunning.value)
        compose.onNodeWithText("Host / IP").performTextInput("127.0.0.1")
        tap("Ping")
        // Waits for at least two log lines before stopping.
        compose.waitUntil(20_000) { vm.pingToolLog.value.size >= 2 }
        tap("Dừng")
        assertFalse(vm.pingRunning.value)
        val log = vm.pingToolLog.value
        assertTrue(log.toString(), log.all { "reply from 127.0.0.1" in it })
        waitShown("Loss 0%")
        compose.onNodeWithText("Ping").assertExists()
        // The log must be unchanged 1.5 s after Dừng, so no ping ran after the stop.
        Thread.sleep(1500)
        assertEquals(log, vm.pingToolLog.value)
    }

    @Test
    fun tracerouteListsTheHops() {
        toolbox("Traceroute")
        compose.onNodeWithText("Địa chỉ IP (VD: 8.8.8.8)").performTextInput("127.0.0.1")
        tap("Trace")
        // Loopback is reached in one hop, so the trace ends with a single hop at TTL 1.
        compose.waitUntil(30_000) { !vm.tracerouteRunning.value && vm.tracerouteHops.value.isNotEmpty() }
        assertEquals(listOf(1 to "127.0.0.1"), vm.tracerouteHops.value.map { it.ttl to it.hopIp })
        waitShown("Hop 01   127.0.0.1")
        // The hop's RTT is shown as its value followed by ms.
        compose.onNodeWithText("${vm.tracerouteHops.value[0].rttMs} ms").assertExists()
    }
}
