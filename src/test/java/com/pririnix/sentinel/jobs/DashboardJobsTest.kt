/*
 * Drives MainActivity as a user through the dashboard and app-wide actions under Robolectric.
 * Results are checked in the repository, the view model, the window and shadowed Android services.
 * System properties point the DNS, collector, OTA and IP-info lookups at local servers, and they
 * are cleared after each test along with any watchdog still running. Robolectric only records
 * started services, so runStartedServices creates each service once, keeps it by class name and
 * delivers every queued intent. waitFor calls it on each poll, so VPN and collector work actually
 * runs. Clicks scroll the first scrollable container to the target and send an accessibility
 * click.
 */
package com.pririnix.sentinel.jobs

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.pririnix.sentinel.BuildConfig
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.bottomBarTab
import com.pririnix.sentinel.engine.dpi.PacketCodec
import com.pririnix.sentinel.engine.soc.NetworkWatchdog
import com.pririnix.sentinel.engine.wan.Dnsmasq
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.VpnInspectionMode
import com.pririnix.sentinel.stubs.IpInfoStub
import com.pririnix.sentinel.stubs.OtaServerStub
import com.pririnix.sentinel.stubs.ShadowTunBuilder
import com.pririnix.sentinel.stubs.ShadowTunVpnService
import com.pririnix.sentinel.stubs.TunDevice
import com.pririnix.sentinel.stubs.VpsSyncStub
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.MainNavTab
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowVpnService

/** The whole app's and the dashboard's jobs, driven through MainActivity as a user. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DashboardJobsTest {
    /**
     * Each test gets a freshly launched MainActivity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * vm, repo and app are getters, so they read the activity only when used, after the rule has
     * launched it.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val repo get() = vm.repo
    private val app get() = compose.activity.application
    /**
     * Service instances kept by class name across calls, so a later stop intent reaches the
     * instance that handled the start.
     */
    private val services = mutableMapOf<String, Service>()
    /**
     * Every property a test may set. restore clears them all so one test's ports and URLs don't
     * carry into the next.
     */
    private val properties = listOf("netsentinel.dns.integrityResolver", "netsentinel.dns.port", "netsentinel.collector.syslogPort",
        "netsentinel.collector.netflowPort", "netsentinel.ota.baseUrl", "netsentinel.wan.ipInfoUrl")

    @After fun restore() {
        properties.forEach { System.clearProperty(it) }
        // A watchdog left running would keep its state into the next test.
        if (NetworkWatchdog.isRunning) NetworkWatchdog.stop(repo)
    }

    /** Robolectric only records startService: hand each recorded intent to its service, as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedServices() {
        while (true) {
            // nextStartedService removes the intent from Robolectric's queue, so the loop ends
            // once every queued intent has been handled.
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            // A service is built and created only the first time its class appears. Every intent
            // then goes to that instance's onStartCommand.
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create().get() }
                .onStartCommand(intent, 0, services.size)
        }
    }

    /** Scrolls the screen's list to [target] and taps it (as an accessibility click: the floating bottom bar may cover it). */
    private fun click(text: String) = click(hasText(text))
    private fun click(target: SemanticsMatcher) {
        // The target must lie inside the first scrollable container, or performScrollToNode fails.
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(target)
        // Only matches that also have a click action are taken, so plain text with the same label
        // is skipped.
        compose.onAllNodes(target and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Only the first substring match must be displayed. Other matches may be off screen.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().assertIsDisplayed()
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    /**
     * The default wait is 15 seconds. Each poll delivers started services and records the current
     * toast. A timeout is rethrown with the toasts seen, the WAN update time and the access point
     * count, to show which step stalled.
     */
    private fun waitFor(ms: Long = 15_000, cond: () -> Boolean) {
        val toasts = mutableSetOf<String?>()
        try { compose.waitUntil(ms) { runStartedServices(); toasts += vm.toastMessage.value; cond() } }
        catch (e: Throwable) { throw AssertionError("toasts: $toasts wan=${repo.wanTelemetry.value.lastUpdatedMs} aps=${repo.wifiScan.value.accessPoints.size}", e) }
    }

    @Test fun themeSwitchFromTheHeader() {
        // The current theme is read first and each tap must flip it, so the test holds whichever
        // theme the app starts in.
        val dark = repo.darkTheme.value
        compose.onNodeWithContentDescription("Đổi giao diện sáng/tối").performClick()
        assertEquals(!dark, repo.darkTheme.value)
        compose.onNodeWithContentDescription("Đổi giao diện sáng/tối").performClick()
        assertEquals(dark, repo.darkTheme.value)
    }

    @Test fun firstRefreshAfterThePermissionRequest() {
        // The active network gets a wlan0 link with a /24 address and a loopback DNS server. The
        // first refresh takes the subnet and the DNS server to check from this link.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.77.23"), 24))
            addDnsServer(InetAddress.getByName("127.0.0.1"))
        })
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // One WPA2 and one open scan result give the Wi-Fi scan something to report.
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("Office", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
            ShadowScanResult.newInstance("Guest", "aa:bb:cc:00:00:02", "[ESS]", -60, 5180)
        ).onEach { it.channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ })
        // Dnsmasq answers the DNS integrity probe, and the IpInfoStub with no records answers the
        // public IP lookup.
        Dnsmasq("--address=/one.one.one.one/1.1.1.1").use { dns -> IpInfoStub(emptyMap()).use { ipInfo ->
            System.setProperty("netsentinel.wan.ipInfoUrl", ipInfo.url)
            System.setProperty("netsentinel.dns.integrityResolver", "127.0.0.1")
            System.setProperty("netsentinel.dns.port", "${dns.port}")
            // The activity must have asked for fine location at launch. Granting every requested
            // permission and delivering the result by hand starts the first refresh.
            val request = shadowOf(compose.activity).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            compose.runOnUiThread {
                compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            waitFor { repo.wanTelemetry.value.publicIp == "127.0.0.1" && !vm.wifiScanning.value } // the lookup comes last
        } }
        // The /24 prefix clears the last octet of .23, which gives the .0/24 subnet that the
        // screen shows after a bullet.
        assertEquals("192.168.77.0/24", repo.localNetwork.value.subnetCidr)
        assertTrue(repo.wanTelemetry.value.dnsIntegrityNote, repo.wanTelemetry.value.dnsIntegrityOk && "127.0.0.1" in repo.wanTelemetry.value.dnsIntegrityNote)
        shows("• 192.168.77.0/24")
    }

    @Test @Config(shadows = [ShadowTunBuilder::class, ShadowTunVpnService::class])
    fun dpiVpnWithConsentInspectsAndRecordsAPcapToShare() {
        // VpnService.prepare now returns this consent intent, so the app has to start it for a
        // result before the VPN can run.
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        TunDevice().use { tun ->
            // Consent refused first: nothing starts.
            click("DPI Firewall")
            // The first consent request is answered with RESULT_CANCELED. Even after the queued
            // services run, the VPN must stay off.
            shadowOf(compose.activity).receiveResult(shadowOf(compose.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            runStartedServices()
            assertFalse(repo.vpnRunning.value)
            click("DPI Firewall")
            // The second request gets RESULT_OK. The VPN service then starts through the
            // runStartedServices call inside waitFor.
            shadowOf(compose.activity).receiveResult(shadowOf(compose.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            waitFor { repo.vpnRunning.value }
            click("Ghi file PCAP")
            waitFor { repo.pcapRecording.value }

            // The packets claim a source address on the VPN side and target loopback, where the
            // echo server listens.
            val client = byteArrayOf(10, (215).toByte(), 0, 1)
            val loop = byteArrayOf(127, 0, 0, 1)
            ServerSocket(0, 4, InetAddress.getByName("127.0.0.1")).use { server ->
                Thread { server.accept().use { c -> val b = ByteArray(64); val n = c.getInputStream().read(b); c.getOutputStream().write(b, 0, n) } }.start()
                val port = server.localPort
                // A SYN with sequence 1000 is written straight into the TUN device to open the
                // connection.
                tun.write(PacketCodec.buildIpv4TcpPacket(client, 40001, loop, port, 1000, 0, PacketCodec.TCP_SYN))
                // Byte 9 of an IPv4 header is the protocol. With a 20-byte header, bytes 20 and 21
                // are the TCP source port. So this waits for a TCP packet from the server's port,
                // which is the SYN-ACK.
                val synAck = tun.await { it[9] == PacketCodec.PROTO_TCP.toByte() && PacketCodec.readU16(it, 20) == port }
                // The acknowledgement is the SYN-ACK's sequence plus one, because a SYN uses one
                // sequence number. The data segment carries sequence 1001.
                val seq = PacketCodec.parseTcp(synAck, PacketCodec.parseIpv4(synAck)!!)!!.seqNum + 1
                tun.write(PacketCodec.buildIpv4TcpPacket(client, 40001, loop, port, 1001, seq, PacketCodec.TCP_PSH or PacketCodec.TCP_ACK, payload = "hello pcap".toByteArray()))
                // 40 bytes are the IPv4 and TCP headers without options, so the first longer TCP
                // packet is the echo and its payload starts at offset 40.
                val echo = tun.await { it[9] == PacketCodec.PROTO_TCP.toByte() && it.size > 40 }
                assertEquals("hello pcap", String(echo, 40, echo.size - 40))
                // The connection must also be logged as a packet to the server's port on loopback.
                waitFor { repo.packets.value.any { it.dstPort == port && it.dstIp == "127.0.0.1" } }
            }
            click("Ghi file PCAP")
            // Once recording stops, lastPcapPath is set and is read on the next line.
            waitFor { !repo.pcapRecording.value }
            val pcap = File(repo.lastPcapPath.value!!)
            // A pcap file has a 24-byte global header and a 16-byte header per record, and a bare
            // IPv4 TCP packet is 40 bytes. A longer file therefore holds more than one minimal
            // captured packet.
            assertTrue(pcap.length() > 24 + 16 + 40)
            scrollTo("File PCAP mới nhất")
            shows(pcap.name)
            click("Chia sẻ")
            // Sharing goes through a chooser. The share intent itself is the chooser's
            // EXTRA_INTENT, with the pcap MIME type and a stream URI ending in the file's name.
            val share = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("application/vnd.tcpdump.pcap", share.type)
            assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().endsWith(pcap.name))

            compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("DPI Firewall"))
            // A second tap on the running tile stops the VPN.
            click("DPI Firewall")
            waitFor { !repo.vpnRunning.value }
        }
        // Clears the prepare result so later tests don't see a pending consent intent.
        ShadowVpnService.reset()
    }

    @Test fun inspectionModeSwitch() {
        // Starting from FULL_DPI fixes which switch button is shown. Each click must change both
        // the mode and the label.
        repo.setVpnMode(VpnInspectionMode.FULL_DPI)
        // The scroll matches only the button prefix, because the button's full text depends on the
        // current mode.
        scrollTo("Chuyển ")
        click("Chuyển ${VpnInspectionMode.DNS_GUARD.labelVi}")
        assertEquals(VpnInspectionMode.DNS_GUARD, repo.vpnMode.value)
        shows("Chế độ VPN: ${VpnInspectionMode.DNS_GUARD.labelVi}")
        click("Chuyển ${VpnInspectionMode.FULL_DPI.labelVi}")
        assertEquals(VpnInspectionMode.FULL_DPI, repo.vpnMode.value)
    }

    @Test fun collectorTurnsASyslogDatagramIntoAPacketAndAnAlert() {
        // Free syslog and NetFlow ports are set before the tile is tapped, so the collector binds
        // to them.
        val port = DatagramSocket(0).use { it.localPort }
        System.setProperty("netsentinel.collector.syslogPort", "$port")
        System.setProperty("netsentinel.collector.netflowPort", "${DatagramSocket(0).use { it.localPort }}")
        click("Syslog / NetFlow")
        waitFor { repo.collectorRunning.value }
        val line = "<34>Oct 11 22:14:15 gw sshd[42]: Failed password for admin from 10.0.0.77".toByteArray()
        DatagramSocket().use { sender ->
            waitFor {
                sender.send(DatagramPacket(line, line.size, InetAddress.getByName("127.0.0.1"), port))
                repo.alerts.value.any { it.category == AlertCategory.SYSLOG_SECURITY }
            }
        }
        val alert = repo.alerts.value.first { it.category == AlertCategory.SYSLOG_SECURITY }
        // The alert's source is the sender's address. The address inside the message must show up
        // in a packet's L7 summary or host field.
        assertEquals("127.0.0.1", alert.sourceIp)
        assertTrue(repo.packets.value.any { "10.0.0.77" in it.l7Summary || "10.0.0.77" in it.hostOrSni })
        scrollTo(alert.title)
        // The alert's title must also be displayed on the dashboard.
        shows(alert.title)
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Syslog / NetFlow"))
        // Tapping the tile again stops the collector.
        click("Syslog / NetFlow")
        waitFor { !repo.collectorRunning.value }
    }

    @Test fun lanScanFromTheDashboardTile() {
        repo.updateLocalNetwork(LocalNetworkSnapshot(isConnected = true, localIp = "127.0.0.1", prefixLength = 30, subnetCidr = "127.0.0.0/30"))
        // A listener on the second host gives the scan one open port to find. It stays open until
        // the scan has finished.
        ServerSocket(8291, 4, InetAddress.getByName("127.0.0.2")).use {
            click("Quét Toàn LAN")
            // Waits up to 30 seconds for scanning to stop and for the status to start with the
            // completion text.
            waitFor(30_000) { !vm.isScanningLan.value && vm.scanStatus.value.startsWith("Hoàn tất") }
        }
        val found = repo.devices.value
        // Both hosts of the /30 must appear. They are sorted so that discovery order does not
        // matter.
        assertEquals(listOf("127.0.0.1", "127.0.0.2"), found.map { it.ip }.sorted())
        assertTrue(found.first { it.ip == "127.0.0.2" }.openPorts.any { it.port == 8291 })
        shows("${found.size} thiết bị đã lưu")
    }

    @Test fun watchdogOnAndOff() {
        // No active network: the watchdog's first check finds nothing to scan.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // Start and stop take effect with the tap itself, since both flags are asserted straight
        // after each click.
        click("Watchdog 24/7")
        assertTrue(NetworkWatchdog.isRunning && repo.watchdogRunning.value)
        shows("Đang canh ARP/WAN/EvilTwin")
        click("Watchdog 24/7")
        assertFalse(NetworkWatchdog.isRunning || repo.watchdogRunning.value)
        shows("Bật cảnh báo chạy nền")
    }

    @Test fun pushTelemetryToTheVpsNow() {
        VpsSyncStub("vps-token-9").use { vps ->
            assertFalse(vm.saveVpsSettings(vps.baseUrl.replace("https://", "http://"), "vps-token-9", "agent-hq", false))
            assertTrue(vm.saveVpsSettings(vps.baseUrl, "vps-token-9", "agent-hq", false))
            // The tile pushes at once. The wait needs both a stored snapshot and an updated
            // lastSyncMs.
            click("VPS Sync")
            waitFor { vps.snapshots.isNotEmpty() && repo.vpsConfig.value.lastSyncMs > 0 }
            // single requires exactly one pushed snapshot, carrying the saved agent name.
            assertEquals("agent-hq", vps.snapshots.single()["agentName"]!!.jsonPrimitive.content)
        }
    }

    @Test fun topologyChipOpensTheDeviceDetailAndBackReturns() {
        // The device is added on the UI thread, so the topology map gets a chip for its address.
        compose.runOnUiThread { vm.addManualDevice("127.0.0.3", "Kho NAS", DeviceCategory.SERVER_NAS) }
        scrollTo("Sơ đồ Topology")
        // Tapping the chip opens the device detail, which is recognised by its back button and the
        // device name.
        click("127.0.0.3")
        compose.onNodeWithContentDescription("Quay lại").assertIsDisplayed()
        shows("Kho NAS")
        compose.onNodeWithContentDescription("Quay lại").performClick()
        // Back returns to the dashboard, which is recognised by its header text.
        shows("Trung tâm Kiểm soát Mạng Doanh nghiệp")
    }

    @Test fun crashReportCardCopyAndDismiss() {
        val report = "java.lang.IllegalStateException: boom ${System.nanoTime()}"
        // The report is written after launch, so the test leaves the dashboard and comes back
        // before expecting to see it.
        File(app.filesDir, "last_crash.txt").writeText(report)
        compose.bottomBarTab(MainNavTab.DEVICES).performClick()
        compose.bottomBarTab(MainNavTab.DASHBOARD).performClick()
        shows(report)
        click("COPY")
        // COPY puts the full report text into the primary clip.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(report, clip.getItemAt(0).text.toString())
        // Dismissing hides the card and deletes last_crash.txt.
        click("Bỏ qua")
        compose.onAllNodesWithText(report).assertCountEquals(0)
        assertFalse(File(app.filesDir, "last_crash.txt").exists())
    }

    @Test fun otaCheckDownloadVerifyAndInstall() {
        OtaServerStub().use { ota ->
            System.setProperty("netsentinel.ota.baseUrl", ota.baseUrl)
            val apk = ByteArray(200_000) { (it % 241).toByte() }
            // The build is published one version code above the installed one, so the check must
            // offer it.
            ota.publish(BuildConfig.VERSION_CODE + 1, "9.8.7", apk)
            // One byte is changed after publishing, so the first download fails verification.
            ota.replaceFile(apk.copyOf().also { it[5] = 1 })
            // Package installs are allowed so the installer intent can start. Earlier started
            // activities are cleared so the null check below means something.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            shadowOf(compose.activity).clearNextStartedActivities()
            compose.bottomBarTab(MainNavTab.AI_SOC).performClick()
            compose.onNodeWithText("Cài đặt & Vault").performClick()
            // The check button is matched by its sibling OTA title, because another card may have
            // a button with the same label.
            click(hasText("Kiểm tra") and hasAnySibling(hasText("Cập nhật Online (OTA", substring = true)))
            waitFor { vm.otaUpdateInfo.value != null }
            // The check's snackbar lies over the bottom bar.
            compose.bottomBarTab(MainNavTab.DASHBOARD).performSemanticsAction(SemanticsActions.OnClick)
            scrollTo("Cập nhật Online v9.8.7")
            shows("Cập nhật Online v9.8.7")
            // A tampered mirror fails the SHA-256 check: nothing is handed to the installer.
            click("Cập nhật")
            // The wait ends when the busy flag clears and the status starts with the failure text.
            // No install activity may have been started.
            waitFor { !vm.otaBusy.value && vm.otaStatus.value.startsWith("Cập nhật thất bại") }
            assertEquals(null, shadowOf(compose.activity).peekNextStartedActivity())
            // With the published bytes restored, the second attempt passes verification and starts
            // the installer.
            ota.replaceFile(apk)
            click("Cập nhật")
            waitFor { shadowOf(compose.activity).peekNextStartedActivity() != null }
            val install = shadowOf(compose.activity).nextStartedActivity
            // The installer intent is an ACTION_VIEW with the APK MIME type. Its file name carries
            // the new version code.
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
            val name = install.data!!.lastPathSegment!!
            assertEquals("NetSentinelOS_v${BuildConfig.VERSION_CODE + 1}.apk", name)
        }
    }
}
