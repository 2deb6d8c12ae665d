/*
 * Robolectric UI tests of the Devices tab that run the whole app on a faked Wi-Fi network. The
 * outer rule fakes that network with Robolectric shadows and starts an IP-info stub before the
 * activity rule launches MainActivity, so the app reads them at startup. Tests add hosts, filter
 * the list, scan Wi-Fi, and save company sites and router profiles, then check both the repository
 * and the screen. Mid-test, joinWifi changes the shadowed network and refreshNetwork makes the app
 * reread it. Most navigation first waits for any snackbar to clear, because it covers the bottom
 * bar.
 */
package com.pririnix.sentinel.jobs

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.bottomBarTab
import com.pririnix.sentinel.engine.mgmt.LocalDaemons
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.RouterConnectorType
import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.revealAboveBottomBar
import com.pririnix.sentinel.stubs.IpInfoStub
import com.pririnix.sentinel.stubs.RouterOsRestStub
import com.pririnix.sentinel.stubs.UniFiControllerStub
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.MainNavTab
import com.pririnix.sentinel.ui.screens.DeviceFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress

/**
 * Devices tab jobs through MainActivity: the phone is on Wi-Fi "Office-HQ" (192.168.77.0/24, three access points in range) with the permissions
 * granted, so the app reads the network at start; the DNS integrity resolver points at loopback, the public IP lookup at IpInfoStub.
 */
@RunWith(RobolectricTestRunner::class)
class DevicesJobsTest {
    /**
     * Getter, so every use reads the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /** The app reads Wi-Fi through its application context's service, as here. */
    private val wifi get() = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Order 0 wraps the compose rule, so properties, permissions, network shadows and the IP-info
     * stub exist before the activity is created and are torn down after it finishes.
     */
    @get:Rule(order = 0)
    val network = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Sends the app's DNS integrity checks to loopback.
                System.setProperty("netsentinel.dns.integrityResolver", "127.0.0.1")
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES)
                // The phone starts joined to the first Office-HQ access point, ending :01.
                joinWifi("Office-HQ", "aa:bb:cc:00:11:01", "192.168.77")
                // Three APs: Office-HQ on 2412 and 5180 MHz, and an open Cafe network on 2437 MHz.
                // Each also gets a 20 MHz channel width and a WifiSsid built from its SSID bytes.
                shadowOf(wifi).setScanResults(listOf(
                    ShadowScanResult.newInstance("Office-HQ", "aa:bb:cc:00:11:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
                    ShadowScanResult.newInstance("Cafe", "aa:bb:cc:00:22:02", "[ESS]", -60, 2437),
                    ShadowScanResult.newInstance("Office-HQ", "aa:bb:cc:00:11:03", "[WPA2-PSK-CCMP][ESS]", -50, 5180)
                ).onEach { it.channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ; it.setWifiSsid(WifiSsid.fromBytes(it.SSID.toByteArray())) })
                // use closes the stub after the test; finally clears both properties even if the
                // test fails.
                IpInfoStub(emptyMap()).use { ipInfo ->
                    System.setProperty("netsentinel.wan.ipInfoUrl", ipInfo.url)
                    try { base.evaluate() } finally { listOf("netsentinel.dns.integrityResolver", "netsentinel.wan.ipInfoUrl").forEach(System::clearProperty) }
                }
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val repo get() = vm.repo

    private fun joinWifi(ssid: String, bssid: String, net: String) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val nw = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(nw, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).setLinkProperties(nw, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("$net.23"), 24))
            addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName("$net.1"), "wlan0", RouteInfo.RTN_UNICAST))
        })
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("\"$ssid\""); shadowOf(it).setBSSID(bssid)
        })
    }

    /** The WAN tab's refresh button re-reads the network; the test waits for [ready]. */
    private fun refreshNetwork(ready: () -> Boolean) {
        bottomBar(MainNavTab.WAN_TOOLS)
        val title = "Thông tin Đường truyền WAN & Biên mạng"
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        // The refresh button is taken to be the first clickable node beside the section title.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(title))).onFirst().performClick()
        compose.waitUntil(30_000, ready)
    }

    /** A snackbar covers the bottom bar while it shows: the user waits for it to go. */
    private fun bottomBar(tab: MainNavTab) {
        // Waits up to 30 seconds for the toast message to clear before pressing a tab.
        compose.waitUntil(30_000) { vm.toastMessage.value == null }
        compose.bottomBarTab(tab).performClick()
    }

    private fun devicesTab(segment: String) {
        bottomBar(MainNavTab.DEVICES)
        // Selects one of the Devices tab's segment chips by its label.
        compose.onNodeWithText(segment).performClick()
    }

    /** Scrolls the tab's list to the node showing [text] and clear of the floating bottom bar. */
    private fun node(text: String) = visible(hasText(text))

    private fun visible(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Waits for the snackbar to clear so the revealed node is not left hidden under it.
        compose.waitUntil(30_000) { vm.toastMessage.value == null }
        return compose.revealAboveBottomBar(matcher)
    }

    private fun type(label: String, value: String) = node(label).performTextReplacement(value)

    @Test
    fun addWanAndVlanHostsThroughThePlus() {
        bottomBar(MainNavTab.DEVICES)
        node("+ Thêm IP WAN/VLAN").performClick()
        // Pressing add with a blank host must not create a device, and the form must stay open for
        // the first loop round.
        node("Thêm thiết bị").performClick() // a blank host adds nothing and the form stays open
        assertTrue(repo.devices.value.none { it.ip.isBlank() })
        val hosts = listOf("127.0.0.8" to "WAN Viettel", "localhost" to "VLAN Camera")
        hosts.forEachIndexed { i, (host, label) ->
            if (i > 0) node("+ Thêm IP WAN/VLAN").performClick()
            type("IP / Host", " $host ")
            type("Nhãn thiết bị", label)
            node("Thêm thiết bị").performClick()
        }
        hosts.forEach { node(it.first) }
        assertEquals(hosts.map { Triple(it.first, it.second, DeviceCategory.UNKNOWN) },
            hosts.map { h -> repo.devices.value.single { it.ip == h.first }.let { Triple(it.ip, it.customLabel, it.category) } })
        node("localhost").performClick()
        // Tapping the row opens the detail screen, which shows the back button and the label.
        compose.onNodeWithContentDescription("Quay lại").assertIsDisplayed()
        compose.onAllNodesWithText("VLAN Camera").onFirst().assertExists()
    }

    @Test
    fun filterLanAssets() {
        repo.upsertDevices(listOf(NetworkDevice(ip = "192.168.77.1", category = DeviceCategory.ROUTER),
            NetworkDevice(ip = "192.168.77.20", category = DeviceCategory.CAMERA_NVR)))
        // The second upsert adds to the first two devices rather than replacing them, as the ALL
        // filter later expects all three.
        repo.upsertDevices(listOf(NetworkDevice(ip = "192.168.77.30", category = DeviceCategory.PC_WORKSTATION)))
        compose.bottomBarTab(MainNavTab.DEVICES).performClick()
        val all = listOf("192.168.77.1", "192.168.77.20", "192.168.77.30")
        fun filter(f: DeviceFilter, vararg shown: String) {
            // Chip text is "label (count)", so finding the chip also checks how many devices it
            // matches.
            compose.onNodeWithText("${f.label} (${shown.size})").performScrollTo().performClick()
            shown.forEach { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it)) }
            (all - shown.toSet()).forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        }
        filter(DeviceFilter.CAMERA, "192.168.77.20")
        // The PC workstation is the only device the ROGUE filter must show.
        filter(DeviceFilter.ROGUE, "192.168.77.30")
        filter(DeviceFilter.SWITCH)
        compose.onNodeWithText("Chưa có thiết bị nào khớp bộ lọc").assertExists()
        filter(DeviceFilter.ALL, *all.toTypedArray())
    }

    @Test
    fun wifiSpectrumScanAndRoamingHistory() {
        // Waits for the startup scan to end and the current BSSID to be read, so "before" comes
        // from a finished scan.
        compose.waitUntil(30_000) { !vm.wifiScanning.value && repo.localNetwork.value.wifiBssid == "aa:bb:cc:00:11:01" }
        devicesTab("Phổ Wi-Fi")
        val before = repo.wifiScan.value.scannedAtMs
        compose.onNodeWithText("Quét AP").assertIsEnabled().performClick()
        // A newer timestamp and three APs prove the button ran a new scan.
        compose.waitUntil(30_000) { repo.wifiScan.value.scannedAtMs > before && repo.wifiScan.value.accessPoints.size == 3 }
        compose.waitUntil { compose.onAllNodesWithText("Khuyên dùng 2.4G: Kênh 11").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Khuyên dùng 5G: Kênh 40").assertExists()
        node("Điểm truy cập Wi-Fi (3)")
        // Only the joined BSSID must be marked as the current AP, shown in upper case.
        assertEquals(listOf("AA:BB:CC:00:11:01"), repo.wifiScan.value.accessPoints.filter { it.isCurrentAp }.map { it.bssid })
        // 2412 MHz must show as channel 1, -40 dBm, with WPA2-PSK taken from the capabilities
        // string.
        compose.onNodeWithText("● Office-HQ • AA:BB:CC:00:11:01 • CH 1 (2.4 GHz) • -40dBm • WPA2-PSK").assertExists()
        compose.onNodeWithText("Cafe • AA:BB:CC:00:22:02 • CH 6 (2.4 GHz) • -60dBm • OPEN (Không mã hóa!)").assertExists()
        node("1 trùng • 0 chồng lấn • Max -60dBm")

        // Roams to the second Office-HQ AP: same SSID, new BSSID.
        joinWifi("Office-HQ", "aa:bb:cc:00:11:03", "192.168.77")
        // The refresh must add a roaming entry whose newest target is the :03 BSSID.
        refreshNetwork { repo.roamingHistory.value.firstOrNull()?.toBssid == "AA:BB:CC:00:11:03" }
        devicesTab("Phổ Wi-Fi")
        node("Lịch sử Chuyển vùng Wi-Fi (Roaming History • ${repo.roamingHistory.value.size})")
        compose.onNodeWithText("Office-HQ: 00:11:01 -> 00:11:03", substring = true).assertExists()
    }

    @Test
    fun companySitesSaveSelectDeleteAndAutoMatch() {
        // Waits until the gateway is read, since the site is saved from the current network.
        compose.waitUntil(30_000) { repo.localNetwork.value.gatewayIp == "192.168.77.1" }
        devicesTab("MikroTik REST")
        node("+ Lưu mạng này").performClick()
        node("Lưu").performClick()
        // Saving with no name must not create a site.
        assertTrue(repo.sites.value.isEmpty())
        type("Tên công ty / chi nhánh", "Trụ sở")
        node("Lưu").performClick()

        // A different SSID and subnet, so a second, distinct site can be saved.
        joinWifi("Branch-2", "aa:bb:cc:00:22:01", "192.168.88")
        refreshNetwork { repo.localNetwork.value.gatewayIp == "192.168.88.1" }
        devicesTab("MikroTik REST")
        node("+ Lưu mạng này").performClick()
        type("Tên công ty / chi nhánh", "Chi nhánh 2")
        node("Lưu").performClick()
        val (branch, hq) = repo.sites.value
        assertEquals(listOf("Branch-2" to "192.168.88.0/24", "Office-HQ" to "192.168.77.0/24"),
            repo.sites.value.map { it.expectedSsid to it.expectedSubnetCidr })
        // Saving a site makes it the active one.
        assertEquals(branch.id, repo.activeSiteId.value)
        // The user taps the chip's label: the delete button's touch area covers the chip's middle.
        node("Trụ sở (192.168.77.1)").performTouchInput { click(centerLeft + Offset(12f, 0f)) }
        assertEquals(hq.id, repo.activeSiteId.value)

        // Still on Branch-2's network, so the refresh must switch the active site back to the
        // branch by matching the network.
        refreshNetwork { repo.activeSiteId.value == branch.id }
        devicesTab("MikroTik REST")
        // The chip's clickable child is its delete button.
        node("Trụ sở (192.168.77.1)").onChildren().filterToOne(hasClickAction()).performClick()
        assertEquals(listOf("Chi nhánh 2"), repo.sites.value.map { it.name })
        compose.onNodeWithText("Hồ sơ Công ty / Chi nhánh (1)").assertExists()
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun routerProfilesValidatedMikroTikRestLeasesFusedAndDeleted() = RouterOsRestStub("admin", "mk-pass").use { mt ->
        mt.addLease("192.168.77.50", "aa:bb:cc:00:00:50", "kho-pc")
        mt.addLease("192.168.77.51", "aa:bb:cc:00:00:51", "may-in")
        devicesTab("MikroTik REST")
        node("+ Thêm Router").performClick()
        type("Tên Router", "Core MikroTik")
        type("URL HTTPS / IP Router", mt.url.replace("https:", "http:"))
        type("Password", "mk-pass")
        visible(isToggleable()).performClick()
        // A plain http URL must be refused even with the self-signed option on, so no profile is
        // saved.
        node("Lưu Router").performClick()
        assertTrue(repo.routers.value.isEmpty())
        type("URL HTTPS / IP Router", mt.url)
        node("Lưu Router").performClick()
        node("+ Thêm Router").performClick()
        type("Tên Router", "Cổng Web")
        node(RouterConnectorType.WEB_ADMIN.labelVi).performClick()
        type("URL HTTPS / IP Router", "192.168.77.2")
        type("Cổng", "8080")
        node("Lưu Router").performClick()
        // Profiles are listed newest first; the RouterOS profile must end up on port 443 and the
        // web admin one on the typed 8080.
        assertEquals(listOf("Cổng Web" to 8080, "Core MikroTik" to 443), repo.routers.value.map { it.name to it.port })
        assertTrue(repo.routers.value[1].allowSelfSignedLan)

        node("Đọc RouterOS + Gộp MAC").performClick()
        // Waits for a snapshot and an idle job, so the leases have been fused into the device list
        // before it is read.
        compose.waitUntil(20_000) { vm.mtRestSnapshot.value != null && !vm.mtRestBusy.value }
        val fused = repo.devices.value.filter { it.ip in mt.leases.map { l -> l["address"] } }
        // Each lease must become a device with its IP, its MAC in upper case and its host name.
        assertEquals(mt.leases.map { Triple(it["address"], it["mac-address"]!!.uppercase(), it["host-name"]) },
            fused.map { Triple(it.ip, it.mac, it.hostname) }.sortedBy { it.first })
        node("DHCP Leases (2):")
        compose.onNodeWithText("${mt.identity} • RouterOS 7.14.3 (stable)").assertExists()

        node("Core MikroTik")
        // The delete icon is chosen by its sibling text, so only that router's icon is pressed.
        compose.onNode(hasContentDescription("Xóa router") and hasAnySibling(hasText("Core MikroTik"))).performClick()
        assertEquals(listOf("Cổng Web"), repo.routers.value.map { it.name })
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun uniFiAndOpenWrtConnectorsFuseTheirLeases() {
        val clients = listOf(mapOf("mac" to "aa:bb:cc:00:00:60", "ip" to "192.168.77.60", "hostname" to "ap-sanh"),
            mapOf("mac" to "aa:bb:cc:00:00:61", "ip" to "192.168.77.61", "hostname" to "pos-1"))
        // A one-line lease file (time, MAC, IP, name, client id) that the OpenWrt connector reads
        // over SSH from the loopback sshd.
        val leases = File("/tmp/dhcp.leases").apply { writeText("1700000000 aa:bb:cc:00:00:70 192.168.77.70 nas-kho *\n") }
        // This class does not start the daemons for the whole class, so this test starts them and
        // stops them in finally, together with deleting the lease file.
        LocalDaemons.start()
        try {
            // The password holds a quote and a backslash, so the UniFi login must send them
            // escaped correctly.
            UniFiControllerStub("ubnt", "u-\"pass\\", clients, emptyList()).use { ctl ->
                repo.saveRouterProfile(RouterProfile(id = "", name = "OpenWrt Kho", connectorType = RouterConnectorType.OPENWRT_SSH,
                    urlOrHost = "127.0.0.1", port = LocalDaemons.sshPort, username = "sentinel", password = "sentinel-test"))
                repo.saveRouterProfile(RouterProfile(id = "", name = "UniFi HQ", connectorType = RouterConnectorType.UNIFI_REST_HTTPS,
                    urlOrHost = ctl.baseUrl, username = "ubnt", password = "u-\"pass\\", allowSelfSignedLan = true))
                devicesTab("MikroTik REST")
                fun read(button: String, vendor: String, expected: List<Triple<String, String, String>>) {
                    node(button).performClick()
                    // Waiting for this vendor's label keeps the previous connector's snapshot from
                    // satisfying the wait.
                    compose.waitUntil(20_000) { !vm.mtRestBusy.value && vm.connectorSnapshot.value?.vendorLabel == vendor }
                    // The snapshot is the failure message, and devices are compared in list order.
                    assertEquals(vm.connectorSnapshot.value.toString(), expected, repo.devices.value.filter { it.ip in expected.map { e -> e.first } }.map { Triple(it.ip, it.mac, it.hostname) })
                }
                read("Đọc UniFi + Gộp MAC", "UniFi Network", clients.map { Triple(it["ip"]!!, it["mac"]!!.uppercase(), it["hostname"]!!) })
                node("UniFi Network Connector (${ctl.baseUrl})")
                read("Đọc OpenWrt + Gộp MAC", "OpenWrt", listOf(Triple("192.168.77.70", "AA:BB:CC:00:00:70", "nas-kho")))
                node("OpenWrt Connector (127.0.0.1)")
            }
        } finally {
            LocalDaemons.stop(); leases.delete()
        }
    }

    @Test
    fun openRouterAsDevice() {
        // Saved straight to the repository, so no form is used; this profile holds the SSH port,
        // user and password.
        repo.saveRouterProfile(RouterProfile(id = "", name = "Core Switch", connectorType = RouterConnectorType.SSH_CLI,
            urlOrHost = "127.0.0.3", port = 2222, username = "netadmin", password = "sw-pass"))
        repo.saveRouterProfile(RouterProfile(id = "", name = "Biên MikroTik", urlOrHost = "https://127.0.0.2:8443/"))
        devicesTab("MikroTik REST")
        node("Biên MikroTik")
        compose.onNode(hasContentDescription("Mở router") and hasAnySibling(hasText("Biên MikroTik"))).performClick()
        compose.onNodeWithContentDescription("Quay lại").assertIsDisplayed()
        compose.onAllNodesWithText("Biên MikroTik").onFirst().assertExists()
        // Goes back from the detail screen to open the second router through its Tools button.
        Espresso.pressBack()
        devicesTab("MikroTik REST")
        node("Core Switch")
        node("Tools").performClick()
        compose.onAllNodesWithText("Core Switch").onFirst().assertExists()
        val creds = repo.getDeviceCredentials("127.0.0.3")
        // Opening the router as a device must copy its SSH port, user and password into that IP's
        // credentials.
        assertEquals(listOf<Any>(2222, "netadmin", "sw-pass"), listOf(creds.sshPort, creds.sshUser, creds.sshPassword))
        // Both routers must appear as ROUTER devices labelled with their profile names; the list
        // is sorted by IP so its order is fixed.
        assertEquals(listOf("127.0.0.2" to "Biên MikroTik", "127.0.0.3" to "Core Switch"),
            repo.devices.value.filter { it.category == DeviceCategory.ROUTER }.map { it.ip to it.customLabel }.sortedBy { it.first })
    }
}
