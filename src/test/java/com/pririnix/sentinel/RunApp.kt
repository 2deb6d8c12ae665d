package com.pririnix.sentinel

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.pririnix.sentinel.stubs.AiProviderStub
import com.pririnix.sentinel.stubs.BiometricPromptStandIn
import com.pririnix.sentinel.stubs.IpInfoStub
import com.pririnix.sentinel.stubs.OnvifCameraStub
import com.pririnix.sentinel.stubs.OtaServerStub
import com.pririnix.sentinel.stubs.RouterOsApiServer
import com.pririnix.sentinel.stubs.RouterOsRestStub
import com.pririnix.sentinel.stubs.SpeedTestStub
import com.pririnix.sentinel.stubs.UniFiControllerStub
import com.pririnix.sentinel.stubs.VpsSyncStub
import com.pririnix.sentinel.stubs.WhoisStub
import com.pririnix.sentinel.ui.components.MainNavTab
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * "Start the program": launches MainActivity under Robolectric (no emulator) on a phone-sized screen, with the
 * stand-in servers of stubs/ running, and walks it as a user: each of the five tabs from the bottom bar, then a
 * device's detail and back. A PNG of each screen goes to target/run/. Run with:  mvn -Prun test
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [BiometricPromptStandIn::class])
class RunApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        startStandIns().use { tour(compose).forEach { println("screenshot: ${it.absolutePath}") } }
    }
}

/**
 * The stand-in servers of stubs/ the app talks to while it runs, each on 127.0.0.1: the settings that name a
 * server (OTA, speed test, WHOIS, public IP lookup) point at them; the others' addresses and logins are printed, to enter in the app
 * (AI provider, VPS, MikroTik API/REST, UniFi, ONVIF camera). All are closed after the run.
 */
internal fun startStandIns(): AutoCloseable {
    val login = "admin" to "sentinel-demo"
    val registry = WhoisStub(records = mapOf("example.com" to "Domain Name: EXAMPLE.COM\nRegistrar: NetSentinel stand-in registrar"))
    val iana = WhoisStub(referTo = registry.address)
    val ai = AiProviderStub("sk-sentinel-demo", listOf("gpt-4o-mini"))
    val vps = VpsSyncStub("vps-sentinel-demo")
    val ota = OtaServerStub()
    val speed = SpeedTestStub()
    val mtApi = RouterOsApiServer(login.first, login.second)
    val mtRest = RouterOsRestStub(login.first, login.second)
    val unifi = UniFiControllerStub(login.first, login.second, emptyList(), emptyList())
    val camera = OnvifCameraStub(login.first, login.second)
    val ipInfo = IpInfoStub(mapOf("127.0.0.1" to IpInfoStub.Record("NetSentinel stand-in ISP", "AS64500", "Hà Nội", "VN")))
    System.setProperty("netsentinel.whois.server", iana.address)
    System.setProperty("netsentinel.ota.baseUrl", ota.baseUrl)
    System.setProperty("netsentinel.speedtest.baseUrl", speed.baseUrl)
    System.setProperty("netsentinel.wan.ipInfoUrl", ipInfo.url)
    println("stand-ins (login ${login.first} / ${login.second}): AI ${ai.baseUrl} key sk-sentinel-demo; VPS ${vps.baseUrl} token vps-sentinel-demo;")
    println("  MikroTik API 127.0.0.1:${mtApi.port}; MikroTik REST ${mtRest.url}; UniFi ${unifi.baseUrl}; ONVIF camera 127.0.0.1:${camera.port}")
    val running = listOf<AutoCloseable>(registry, iana, ai, vps, ota, speed, mtApi, mtRest, unifi, camera, ipInfo)
    return AutoCloseable { running.forEach { it.close() } }
}

/** The tab of the bottom bar whose label is [tab]'s (the bar's items have the Tab role). */
internal fun SemanticsNodeInteractionsProvider.bottomBarTab(tab: MainNavTab) =
    onNode(hasText(tab.label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/** Scrolls the screen's list to the first node matching [matcher] and on until it sits at the list's top, clear of the floating bottom bar. */
internal fun SemanticsNodeInteractionsProvider.bringToTop(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    val list = onAllNodes(hasScrollToNodeAction()).onFirst()
    list.performScrollToNode(matcher)
    val node = onAllNodes(matcher).onFirst().performScrollTo()
    val dy = node.fetchSemanticsNode().positionInRoot.y - list.fetchSemanticsNode().boundsInRoot.top
    list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
    return node
}

/** Scrolls the screen's list to [matcher]'s node and on until the floating bottom bar no longer covers it. */
internal fun SemanticsNodeInteractionsProvider.revealAboveBottomBar(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    val list = onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
    val node = onNode(matcher).performScrollTo()
    val barTop = bottomBarTab(MainNavTab.DASHBOARD).fetchSemanticsNode().boundsInRoot.top - 24f
    val covered = node.fetchSemanticsNode().boundsInRoot.bottom - barTop
    if (covered > 0) list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, covered) }
    return node
}

/**
 * Opens each tab from the bottom bar and checks what it shows, adds the loopback host as a LAN device through the Devices tab's '+',
 * opens its row, checks the detail and goes Back. Returns the screenshots, one per screen.
 */
internal fun tour(compose: AndroidComposeTestRule<*, MainActivity>): List<File> {
    val shots = mutableListOf<File>()
    fun shows(text: String) = compose.onAllNodesWithText(text).onFirst().assertIsDisplayed()
    fun shot(name: String) {
        compose.waitForIdle()
        shots += screenshot(compose.activity, name)
    }
    val tabs = listOf(
        MainNavTab.DASHBOARD to "NetSentinel OS",
        MainNavTab.DEVICES to "Tài sản LAN",
        MainNavTab.PACKETS to "Gói tin DPI & IDS",
        MainNavTab.AI_SOC to "AI Phân tích",
        MainNavTab.WAN_TOOLS to "WAN & Công cụ IT"
    )
    tabs.forEachIndexed { i, (tab, shown) ->
        compose.bottomBarTab(tab).performClick()
        shows(shown)
        shot("${i + 1}-${tab.name.lowercase()}.png")
    }

    compose.bottomBarTab(MainNavTab.DEVICES).performClick()
    compose.revealAboveBottomBar(hasText("+ Thêm IP WAN/VLAN")).performClick()
    compose.onNodeWithText("IP / Host").performTextReplacement("127.0.0.1")
    compose.onNodeWithText("Nhãn thiết bị").performTextReplacement("Máy chủ cục bộ")
    compose.revealAboveBottomBar(hasText("Thêm thiết bị")).performClick()
    compose.revealAboveBottomBar(hasText("127.0.0.1")).performClick()
    compose.onNodeWithContentDescription("Quay lại").assertIsDisplayed()
    shows("Máy chủ cục bộ")
    shot("6-device-detail.png")
    Espresso.pressBack()
    shows("Tài sản LAN")
    compose.onNodeWithText("127.0.0.1").assertIsDisplayed()
    return shots
}
