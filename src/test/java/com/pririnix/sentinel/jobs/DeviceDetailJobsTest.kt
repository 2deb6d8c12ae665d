/*
 * Robolectric UI tests that drive MainActivity to the detail screen of a loopback device and run
 * each management tab against a real local server: sshd and snmpd from LocalDaemons, or a RouterOS
 * API or ONVIF stub. Every test first calls openDetail, which adds the device through the
 * activity's view model and opens its row. The test then types into fields found by their label
 * text, presses buttons, waits on view-model state written by background jobs, and asserts both
 * that state and the text on screen. The daemons are started once for the whole class and stopped
 * after the last test.
 */
package com.pririnix.sentinel.jobs

import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.bottomBarTab
import com.pririnix.sentinel.engine.mgmt.LocalDaemons
import com.pririnix.sentinel.engine.mgmt.LocalDaemons.snmpPort
import com.pririnix.sentinel.engine.mgmt.LocalDaemons.sshPort
import com.pririnix.sentinel.engine.mgmt.MikroTikApiClient
import com.pririnix.sentinel.engine.mgmt.SnmpClient
import com.pririnix.sentinel.engine.mgmt.SshClientManager
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.revealAboveBottomBar
import com.pririnix.sentinel.stubs.OnvifCameraStub
import com.pririnix.sentinel.stubs.RouterOsApiServer
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.MainNavTab
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The device detail, opened from the Devices tab's row of the loopback host: manage card, MikroTik API
 * (RouterOsApiServer), SSH and config backup (sshd), SNMP (snmpd), ONVIF (OnvifCameraStub) and the web admin WebView.
 * sshd and snmpd run on loopback ports (user `sentinel` / `sentinel-test`, as in ManagementClientsTest).
 */
@RunWith(RobolectricTestRunner::class)
class DeviceDetailJobsTest {
    /**
     * Launches MainActivity for each test; every helper below works through this rule.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val ip = "127.0.0.1"
    /**
     * Looked up from the activity on each access, so it is the same view model the screen uses and
     * reads show what the UI holds.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun openDetail(tab: String? = null) {
        // The device is added on the UI thread before navigating, so its row already exists when
        // the Devices tab is shown.
        compose.runOnUiThread { vm.addManualDevice(ip, "Máy chủ cục bộ", DeviceCategory.SERVER_NAS) }
        compose.bottomBarTab(MainNavTab.DEVICES).performClick()
        compose.revealAboveBottomBar(hasText(ip)).performClick()
        // With a null tab the detail screen stays on whatever tab it opens with.
        tab?.let(::tab)
    }

    /**
     * Matches the exact label, so the call fails if the label is missing or appears on more than
     * one node.
     */
    private fun tab(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()
    /**
     * Replaces the whole content of the field found by its label, so anything typed earlier is
     * discarded.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    /**
     * Substring match, so a button can be named by part of its text; it still fails if more than
     * one node matches.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()
    /** A result set by a background job reaches the screen a moment after the view model holds it: retried until shown. */
    private fun scrollTo(text: String) = waitFor {
        // runCatching turns "not found yet" into false, so waitFor keeps retrying; only the one
        // node with a scroll-to-node action is searched.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    /**
     * waitUntil throws once the 20-second limit passes, which fails the test.
     */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(20_000, cond)
    /** Does [action] with the test clock held, so that the snackbar message it brings stays until seen on screen. */
    private fun snackbarAfter(text: String, action: () -> Unit) {
        // With auto-advance off, the clock moves only by advanceTimeByFrame below, so the snackbar
        // cannot time out before it is found; finally turns auto-advance back on for later steps.
        compose.mainClock.autoAdvance = false
        try {
            action()
            waitFor { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } finally { compose.mainClock.autoAdvance = true }
    }

    private fun sshLogin(pass: String) {
        // The port comes from LocalDaemons, so the login reaches the loopback sshd.
        type("Tài khoản SSH (Pubkey)", "sentinel"); type("Cổng", "$sshPort"); type("Mật khẩu xác thực", pass)
    }

    @Test
    fun trustLabelCategoryAndSaveCredentials() {
        // The SSH user is typed on the SSH tab and saved later from the overview, so the final
        // check also proves the value survives the tab switch.
        openDetail("SSH")
        type("Tài khoản SSH (Pubkey)", "ops-backup")
        tab("Tổng quan")
        scrollTo("Lưu thông tin đăng nhập")
        // The trust flag is read before toggling, so the assertion holds whatever the starting
        // value is.
        val wasTrusted = vm.repo.devices.value.single { it.ip == ip }.isTrusted
        // onNode requires exactly one toggleable node on the screen.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        type("Nhãn", "Kho lạnh NAS")
        compose.onNodeWithText(DeviceCategory.CAMERA_NVR.labelVi).performScrollTo().performClick()
        click("Lưu nhãn & loại")
        type("Web Admin URL", "https://$ip:8443/")
        click("Lưu thông tin đăng nhập")
        val device = vm.repo.devices.value.single { it.ip == ip }
        // Checks the toggled trust flag, the label and the category together; the save button must
        // have written all three.
        assertEquals(Triple(!wasTrusted, "Kho lạnh NAS", DeviceCategory.CAMERA_NVR), Triple(device.isTrusted, device.customLabel, device.category))
        val creds = vm.repo.getDeviceCredentials(ip)
        assertEquals("ops-backup" to "https://$ip:8443/", creds.sshUser to creds.webAdminUrl)
    }

    @Test
    fun mikroTikDashboardAndBlockList(): Unit = RouterOsApiServer("admin", "mt-pass").use { router ->
        openDetail("MikroTik API")
        type("API Port", "${router.port}")
        type("Password", "wrong")
        click("Truy vấn Router")
        // A wrong password first, so the screen has to show the error before the right one is
        // tried.
        waitFor { vm.mikrotikInfo.value?.error != null }
        scrollTo("Lỗi MikroTik API")
        type("Password", "mt-pass")
        click("Truy vấn Router")
        // Waits for the second reply to replace the failed one before its version and uptime are
        // read.
        waitFor { vm.mikrotikInfo.value?.error == null }
        val info = vm.mikrotikInfo.value!!
        scrollTo("RouterOS ${info.version} • Uptime ${info.uptime}")
        // The board name must equal the machine's hostname as read from /proc.
        assertEquals(File("/proc/sys/kernel/hostname").readText().trim(), info.boardName)
        val targets = listOf("203.0.113.7", "198.51.100.9")
        targets.forEach { target ->
            waitFor { vm.toastMessage.value == null } // the user waits for the last message to leave the button free
            scrollTo("Chặn IP ngay trên Tường lửa")
            // The last text field on the screen is taken as the block-list input.
            compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(target)
            // the confirmation shows on the detail screen itself
            snackbarAfter("Đã thêm $target vào danh sách chặn") { click("Thêm IP vào Địa chỉ danh sách Chặn IP") }
            // Waits for the add job to finish so the next address is not entered while it still
            // runs.
            waitFor { !vm.mikrotikBusy.value }
        }
        // Reads the address list straight from the server, bypassing the UI; both addresses must
        // be present in the order they were added.
        val list = runBlocking {
            MikroTikApiClient.executeRawApiCommand(ip, router.port, "admin", "mt-pass", words = listOf("/ip/firewall/address-list/print")).getOrThrow()
        }
        assertEquals(targets, list.map { it["address"] })
    }

    @Test
    fun sshCommandFromVendorPreset() {
        openDetail("SSH")
        sshLogin("wrong")
        // Clicking the preset must copy its command into the command field, which the next
        // assertion checks.
        val preset = SshClientManager.presets.first { it.label == "Ports, Connections & Load" }
        click(preset.label)
        compose.onNodeWithText(preset.command).assertExists()
        click("Thực thi lệnh bảo mật SSH")
        // The wrong password has to give the auth error before the correct password is tried.
        waitFor { vm.sshOutput.value.startsWith("Lỗi SSH: Auth fail") }
        type("Mật khẩu xác thực", "sentinel-test")
        click("Thực thi lệnh bảo mật SSH")
        // Success is judged by the output naming the loopback sshd address and port.
        waitFor { "127.0.0.1:$sshPort" in vm.sshOutput.value }
        scrollTo("127.0.0.1:$sshPort")
    }

    @Test
    fun configBackupDiffAndDelete() {
        // A temp file stands in for the router config; the export command is set to cat it over
        // SSH.
        val cfg = File.createTempFile("router", ".cfg")
        try {
            openDetail("SSH")
            sshLogin("wrong")
            tab("Sao lưu & Diff")
            type("Lệnh SSH để xuất Config", "cat ${cfg.path}")
            // With the wrong password still set, the backup has to fail and show its snackbar
            // while the detail screen is open.
            snackbarAfter("Sao lưu thất bại: ") { click("Sao lưu qua SSH") } // told while the detail screen is open
            tab("SSH")
            type("Mật khẩu xác thực", "sentinel-test")
            tab("Sao lưu & Diff")
            listOf("10.0.0.1", "10.0.0.2").forEachIndexed { i, gw ->
                cfg.writeText("hostname core\ngateway $gw\n")
                click("Sao lưu qua SSH")
                // Each round waits until the backup count reaches i + 1 and SSH is idle, so the
                // second file content is written only after the first backup is stored.
                waitFor { vm.repo.configBackups.value.size == i + 1 && !vm.sshBusy.value }
            }
            compose.onNodeWithText("So sánh Diff").performClick()
            waitFor { vm.configDiffText.value.isNotBlank() }
            scrollTo("- [L2] gateway 10.0.0.1\n+ [L2] gateway 10.0.0.2")
            scrollTo("• 2 dòng")
            compose.onAllNodesWithContentDescription("Xóa backup").onFirst().performClick()
            assertEquals(listOf("hostname core\ngateway 10.0.0.1"), vm.repo.configBackups.value.map { it.content })
        } finally { cfg.delete() }
    }

    @Test
    fun snmpWalkWithMibPresets() {
        openDetail("SNMP")
        type("Port", "$snmpPort")
        click("Walk MIB")
        waitFor { vm.snmpStatus.value.startsWith("Đã đọc") }
        scrollTo("Kết quả Walk")
        // The default walk must include sysName equal to the host's name.
        compose.onNodeWithText("sysName = ${File("/proc/sys/kernel/hostname").readText().trim()} [OctetString]").assertExists()
        scrollTo("Walk MIB")
        click(SnmpClient.MibPreset.INTERFACES.labelVi)
        click("Walk MIB")
        // Waits on the first OID's prefix so the earlier walk's results cannot satisfy the wait.
        waitFor { vm.snmpResults.value.firstOrNull()?.oid?.startsWith(SnmpClient.MibPreset.INTERFACES.rootOid) == true }
        // Every OID must sit under the preset's root; the added "." rejects siblings that only
        // share the prefix.
        assertTrue(vm.snmpResults.value.all { it.oid.startsWith(SnmpClient.MibPreset.INTERFACES.rootOid + ".") })
        compose.onNodeWithText("Đã đọc ${vm.snmpResults.value.size} OID từ $ip").assertExists()
        scrollTo("Kết quả Walk (${vm.snmpResults.value.size})")
        // Expects the interfaces walk to report lo for index 1.
        compose.onNodeWithText("1.3.6.1.2.1.2.2.1.2.1 = lo [", substring = true).assertExists()
    }

    @Test
    fun onvifProbeWithRtspAndSnapshot(): Unit = OnvifCameraStub("admin", "cam-pass").use { cam ->
        openDetail("Camera ONVIF")
        type("Port", "${cam.port}")
        type("Password", "cam-pass")
        click("Kiểm tra Camera ONVIF & Audit RTSP")
        waitFor { vm.onvifResult.value != null }
        scrollTo("Camera $ip:${cam.port}")
        compose.onNodeWithText("${cam.manufacturer} ${cam.model} • FW ${cam.firmware} • SN ${cam.serial}").assertExists()
        // The RTSP audit must have sent DESCRIBE to the stub's RTSP port and got 200.
        compose.onNodeWithText("rtsp://$ip:${cam.rtspPort}/Streaming/Channels/101 → DESCRIBE 200", substring = true).assertExists()
        compose.onNodeWithContentDescription("Snapshot").assertExists()
    }

    @Test
    fun webAdminWebViewAndSelfSignedSetting() {
        openDetail("Web Admin")
        // The WebView is an Android view outside the Compose semantics tree, so it is found by
        // walking the window's views.
        waitFor { findWebView(compose.activity.window.decorView) != null }
        val web = findWebView(compose.activity.window.decorView)!!
        // On opening, the WebView must load the saved web admin URL.
        assertEquals(vm.repo.getDeviceCredentials(ip).webAdminUrl, shadowOf(web).lastLoadedUrl)
        type("URL", "https://$ip:8443/admin")
        compose.onNodeWithText("Mở").performClick()
        compose.waitForIdle()
        assertEquals("https://$ip:8443/admin", shadowOf(web).lastLoadedUrl)
        // Calls the WebView client's SSL error callback with a handler that records whether
        // proceed or cancel was called; the result stays empty if neither is.
        fun sslAnswer(): String {
            var answer = ""
            val handler = object : SslErrorHandler() {
                override fun proceed() { answer = "proceed" }
                override fun cancel() { answer = "cancel" }
            }
            web.webViewClient.onReceivedSslError(web, handler, null as SslError?)
            return answer
        }
        // Before the toggle the client must cancel; after it the client must proceed.
        assertEquals("cancel", sslAnswer())
        compose.onNode(isToggleable()).performClick()
        assertEquals("proceed", sslAnswer())
    }

    /**
     * Depth-first search that returns the first WebView found, or null if the tree holds none.
     */
    private fun findWebView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    companion object {
        /**
         * Started once for all tests in the class, since every test may reach sshd or snmpd on
         * loopback.
         */
        @BeforeClass @JvmStatic fun startDaemons() = LocalDaemons.start()
        @AfterClass @JvmStatic fun stopDaemons() = LocalDaemons.stop()
    }
}
