/*
 * Renders the Dashboard, Packets and WAN screens and checks what they show and what clicks change
 * in the repository. The two rules run in order: the first registers ComponentActivity with
 * Robolectric's package manager so the compose rule can launch it as host. fill seeds one device,
 * one alert and two packets, then computes the correlation report, and every screen reads that
 * data through vm. The WAN test also runs a self-signed TLS server on loopback so the audit has a
 * live target.
 */
package com.pririnix.sentinel.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.PacketProtocol
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.RuleType
import com.pririnix.sentinel.model.TrafficDirection
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.stubs.TestCertificates
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.theme.NetSentinelTheme
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.net.InetAddress
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** The Dashboard, Packets and WAN tabs over a repository holding devices, alerts, packets and a correlation report. */
@RunWith(RobolectricTestRunner::class)
class TabScreensTest {
    /** createComposeRule hosts the screen in a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule(order = 0)
    val hostActivity = TestRule { base, _ ->
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Order 0 puts this rule outside the compose rule, so the activity entry exists before the
        // host activity is launched.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // The registration runs when JUnit applies the rule, and the test's statement is passed on
        // unchanged.
        base
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * This is read on each use. The screens read through vm, so the seeded data appears only if
     * this is the repository vm works on.
     */
    private val repo get() = SentinelApplication.instance.repository
    private lateinit var vm: MainViewModel

    @Before
    fun fill() {
        vm = MainViewModel(ApplicationProvider.getApplicationContext())
        repo.upsertDevices(listOf(NetworkDevice(ip = "192.168.1.50", vendor = "Hikvision")))
        repo.addAlert(AlertSeverity.HIGH, AlertCategory.ARP_SPOOF, "Gateway đổi MAC", "aa:aa -> bb:bb")
        // The two packets differ in protocol and destination, giving the protocol filter exactly
        // one row to hide.
        listOf(PacketProtocol.TCP to "10.0.0.1", PacketProtocol.UDP to "10.0.0.2").forEach { (proto, dst) ->
            repo.recordPacket(PacketRecord(id = repo.nextPacketId(), protocol = proto, direction = TrafficDirection.OUTBOUND,
                srcIp = "192.168.1.50", srcPort = 40000, dstIp = dst, dstPort = 443, sizeBytes = 100))
        }
        // The report is built from the data already added, so this call must come after the
        // seeding.
        repo.recomputeCorrelation()
    }

    private fun show(screen: @Composable () -> Unit) = compose.setContent { NetSentinelTheme(dark = false, content = screen) }

    /**
     * The screen must have exactly one scrollable node. The scroll fails if no node contains the
     * text, so it also checks that items off screen exist.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun dashboardShowsScoreAlertsAndFindings() {
        show { DashboardScreen(model = vm, onToggleVpn = {}, onShareFile = {}, onSelectTab = {}, onSelectDevice = {}, onInstallApk = {}) }
        val findings = repo.correlationReport.value.findings
        assertTrue(findings.isNotEmpty())
        // The shown score is the lower of the two scores. For example, a security score of 80 and
        // a health score of 65 show "65".
        compose.onNodeWithText("${minOf(repo.computeSecurityScore(), repo.correlationReport.value.healthScore)}").assertExists()
        findings.forEach { scrollTo(it.title) }
        scrollTo("Gateway đổi MAC")
    }

    @Test
    fun packetsFilterByProtocolAndBlockFromDetail() {
        show { PacketDpiScreen(model = vm, onToggleVpn = {}, onShareFile = {}) }
        compose.onNodeWithText("10.0.0.1:443", substring = true).assertExists()
        // Several clickable nodes may contain "UDP", packet rows included, so the first in tree
        // order is taken.
        compose.onAllNodes(hasText("UDP") and hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("10.0.0.1:443", substring = true).assertDoesNotExist()
        compose.onNodeWithText("10.0.0.2:443", substring = true).performClick()
        // Opening the UDP row shows its detail, and the block action must add a BLOCK_IP rule for
        // that destination.
        compose.onNodeWithText("Chặn IP 10.0.0.2").performClick()
        assertTrue(repo.rules.value.any { it.type == RuleType.BLOCK_IP && it.value == "10.0.0.2" })
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun wanShowsIdentityAndAuditsLocalTls() {
        // Set directly, so the identity shown does not depend on any network lookup.
        repo.updateWanTelemetry(WanTelemetry(publicIp = "198.51.100.7", isp = "ISP Thử nghiệm"))
        val server = startTlsServer()
        show { WanSecurityScreen(vm) {} }
        compose.onAllNodesWithText("198.51.100.7").onFirst().assertExists()
        compose.onAllNodesWithText("ISP Thử nghiệm", substring = true).onFirst().assertExists()
        scrollTo("Domain / IP")
        // The input fields are found by their label text.
        compose.onNodeWithText("Domain / IP").performTextReplacement("127.0.0.1")
        compose.onNodeWithText("Port").performTextReplacement("${server.localPort}")
        compose.onNodeWithText("Audit").performClick()
        // Polls for up to 20 s until the audit publishes a result.
        compose.waitUntil(20_000) { vm.sslAuditResult.value != null }
        // Closing makes the pending accept throw, and with isClosed now true the accept loop ends.
        server.close()
        val result = vm.sslAuditResult.value!!
        assertNull(result.error)
        assertTrue("CN=NetSentinel Test" in result.subject)
        // A self-signed certificate must bring the grade down to C and list the matching finding.
        scrollTo("GRADE C")
        compose.onNodeWithText(result.issuer).assertExists()
        compose.onNodeWithText("• Self-signed certificate (not trusted by clients)").assertExists()
    }

    /** A TLS server on loopback with a self-signed certificate; it handshakes each client. */
    private fun startTlsServer(): SSLServerSocket {
        val (ctx, _) = TestCertificates.selfSignedServerContext("NetSentinel Test", listOf("localhost", "127.0.0.1"), 30)
        // Bound to loopback on a free port, with a backlog of 5.
        val server = ctx.serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress()) as SSLServerSocket
        thread(isDaemon = true) {
            // Clients are served one at a time. Each gets a handshake, then a single read that
            // blocks until the client sends or closes. runCatching keeps a failed client, or the
            // accept failing after close, from killing the thread.
            while (!server.isClosed) runCatching { (server.accept() as SSLSocket).use { it.startHandshake(); it.inputStream.read() } }
        }
        return server
    }
}
