package com.pririnix.sentinel

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.stubs.BiometricPromptStandIn
import com.pririnix.sentinel.ui.MainViewModel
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
 * The stand-in servers of stubs/ the app talks to while it runs (AI provider, VPS sync, OTA, WHOIS,
 * MikroTik API/REST, UniFi, ONVIF camera): each started on 127.0.0.1 here and closed after the run.
 */
internal fun startStandIns(): AutoCloseable {
    val running = listOf<AutoCloseable>(
        // one line per stand-in server as the helpers that write them add them
    )
    return AutoCloseable { running.forEach { it.close() } }
}

/** The tab of the bottom bar whose label is [tab]'s (the bar's items have the Tab role). */
internal fun SemanticsNodeInteractionsProvider.bottomBarTab(tab: MainNavTab) =
    onNode(hasText(tab.label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/**
 * Opens each tab from the bottom bar and checks what it shows, adds the loopback host as a LAN device,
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

    val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    compose.runOnUiThread { vm.addManualDevice("127.0.0.1", "Máy chủ cục bộ", DeviceCategory.SERVER_NAS) }
    compose.bottomBarTab(MainNavTab.DEVICES).performClick()
    compose.onNodeWithText("127.0.0.1").performClick()
    compose.onNodeWithContentDescription("Quay lại").assertIsDisplayed()
    shows("Máy chủ cục bộ")
    shot("6-device-detail.png")
    Espresso.pressBack()
    shows("Tài sản LAN")
    compose.onNodeWithText("127.0.0.1").assertIsDisplayed()
    return shots
}
