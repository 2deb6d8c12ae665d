/*
 * Drives the AI SOC tab of MainActivity through Compose test actions and checks the outcome in the
 * view model's repository and encrypted vault. The helpers open the tab, bring a label into view
 * before typing into it or clicking it, and wait up to 20 seconds for background work. Provider
 * scans, chats and VPS calls finish asynchronously. The tests cover saving and testing an AI
 * provider, applying one suggested rule from a chat and clearing the chat, the biometric gate on
 * key reveal and credential wipe, the FLAG_SECURE switch, and VPS settings with a health check and
 * a policy pull.
 */
package com.pririnix.sentinel.jobs

import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.bottomBarTab
import com.pririnix.sentinel.bringToTop
import com.pririnix.sentinel.model.AiAnalysisMode
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.model.RuleType
import com.pririnix.sentinel.model.VpsSyncConfig
import com.pririnix.sentinel.stubs.AiProviderStub
import com.pririnix.sentinel.stubs.VpsSyncStub
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.MainNavTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File

/** The AI SOC tab, driven from the bottom bar against the AI provider and VPS stand-ins. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AiSocJobsTest {
    /**
     * The rule launches MainActivity before each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so the activity is only touched when a test uses them, not when the class
     * is constructed.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val repo get() = vm.repo
    /**
     * The nanoTime suffix makes the key distinct on each run, so searching the screen for it
     * matches only this key.
     */
    private val key = "sk-test-" + System.nanoTime()

    /**
     * With settings set, the "Cài đặt & Vault" section is opened after switching to the tab.
     */
    private fun openAi(settings: Boolean) {
        compose.bottomBarTab(MainNavTab.AI_SOC).performClick()
        if (settings) compose.onNodeWithText("Cài đặt & Vault").performClick()
    }

    private fun scrollTo(text: String) { compose.bringToTop(hasText(text, substring = true)) }

    /**
     * performTextReplacement replaces the field's whole text, so typing again under the same label
     * overwrites the earlier value.
     */
    private fun type(label: String, value: String) = scrollTo(label).also { compose.onNodeWithText(label).performTextReplacement(value) }

    /**
     * The text is matched as a substring. onNodeWithText fails if more than one node contains it.
     */
    private fun click(text: String) = scrollTo(text).also { compose.onNodeWithText(text, substring = true).performClick() }

    /**
     * waitUntil throws after 20 seconds if the check never becomes true.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(20_000, check)

    /** The vault card's switches: 0 = FLAG_SECURE, 1 = biometric lock. */
    private fun vaultSwitch(i: Int) = scrollTo("FLAG_SECURE").let {
        // The switches are told apart only by their position among the toggleables beside the
        // FLAG_SECURE text, so the index follows the card's layout.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("FLAG_SECURE", substring = true)))[i]
    }

    @Test
    fun providerScanSaveInVaultAndTest(): Unit = AiProviderStub(key, listOf("gpt-test-mini", "gpt-test-pro")).use { ai ->
        openAi(settings = true)
        // With an http URL the save must be refused. The HTTPS message appears and no API key
        // reaches the vault.
        type("API Base URL", ai.baseUrl.replace("https://", "http://"))
        type("API Key (local AES-256-GCM)", key)
        click("Lưu cấu hình")
        // onFirst is used because the message may appear in more than one node.
        compose.onAllNodesWithText("bắt buộc sử dụng giao thức HTTPS", substring = true).onFirst().assertExists()
        assertEquals("", repo.vault.loadAiProvider().apiKey)

        type("API Base URL", ai.baseUrl)
        // Scanning fills availableModels from the stub. Clicking a model name then stores URL, key
        // and model in the vault, with no further save click.
        click("Quét")
        waitFor { repo.aiConfig.value.availableModels == listOf("gpt-test-mini", "gpt-test-pro") }
        click("gpt-test-pro")
        val saved = repo.vault.loadAiProvider()
        assertEquals(listOf(ai.baseUrl, key, "gpt-test-pro"), listOf(saved.baseUrl, saved.apiKey, saved.selectedModel))

        // The test status must name the selected model and include the text about the number of
        // models found.
        click("Test API")
        waitFor { "Model test: gpt-test-pro" in repo.aiConfig.value.lastTestStatus }
        assertTrue(repo.aiConfig.value.lastTestStatus, "Tìm thấy 2 model" in repo.aiConfig.value.lastTestStatus)
    }

    @Test
    fun chatSuggestsRulesOneIsAppliedThenChatCleared(): Unit = AiProviderStub(key, listOf("gpt-test-mini")).use { ai ->
        compose.runOnUiThread { repo.updateAiConfig(AiProviderConfig(ai.baseUrl, key, "gpt-test-mini")) }
        openAi(settings = false)
        val mode = AiAnalysisMode.FIREWALL_RULE_GEN
        scrollTo(mode.labelVi)
        compose.onNodeWithText(mode.labelVi).performScrollTo().performClick()
        scrollTo("Hỏi thêm (tuỳ chọn)")
        // The extra question holds two addresses, and the reply must return both as suggested
        // rules.
        compose.onNodeWithText("Hỏi thêm (tuỳ chọn)").performTextInput("Kiểm tra 203.0.113.7 và 198.51.100.9")
        compose.onNodeWithText("Phân tích").performClick()
        waitFor { repo.aiMessages.value.any { it.role == "assistant" } }
        // last() takes the newest message, which must be the assistant reply carrying the chosen
        // mode's label.
        val reply = repo.aiMessages.value.last()
        assertEquals(mode.labelVi, reply.modeLabel)
        assertTrue(reply.suggestedRules.map { it.value }.containsAll(listOf("203.0.113.7", "198.51.100.9")))

        // Only one suggestion is applied. Filtering on the "[AI SOC]" prefix shows that exactly
        // that one rule was added.
        click("Chặn 198.51.100.9")
        val applied = repo.rules.value.filter { it.description.startsWith("[AI SOC]") }
        assertEquals(listOf(RuleType.BLOCK_IP to "198.51.100.9"), applied.map { it.type to it.value })

        scrollTo("Hỏi thêm (tuỳ chọn)")
        // The clear button is the one without text beside "Phân tích".
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Phân tích")) and !hasText("", substring = true)).performClick()
        // Clearing empties the message list and removes the other suggestion's block button from
        // the screen.
        assertTrue(repo.aiMessages.value.isEmpty())
        compose.onAllNodesWithText("Chặn 203.0.113.7", substring = true).assertCountEquals(0)
    }

    @Test
    fun biometricLockGatesKeyRevealAndWipe() {
        // Both secrets are put into the repository first, so there is something to reveal and
        // something to wipe.
        compose.runOnUiThread {
            repo.updateAiConfig(AiProviderConfig(apiKey = key, selectedModel = "gpt-test-mini"))
            repo.updateVpsConfig(VpsSyncConfig(apiToken = "vps-$key"))
        }
        openAi(settings = true)
        // Turning the lock on takes effect at once, with no prompt.
        vaultSwitch(1).performClick()
        assertTrue(repo.biometricLockEnabled.value)

        scrollTo("API Key (local AES-256-GCM)")
        // With the lock on, the reveal toggle shows nothing until the shadow prompt reports
        // success.
        compose.onNodeWithContentDescription("Hiện/ẩn key").performClick()
        compose.onAllNodesWithText(key).assertCountEquals(0)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.onNodeWithText(key).assertExists()

        scrollTo("Xóa toàn bộ Credential mã hóa trên máy")
        // The wipe also waits for authentication. The key stays in place until the prompt
        // succeeds. Afterwards the AI key and the VPS token are both empty and the encrypted
        // provider file is deleted.
        click("Xóa toàn bộ Credential mã hóa trên máy")
        assertEquals(key, repo.aiConfig.value.apiKey)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertEquals(listOf("", ""), listOf(repo.aiConfig.value.apiKey, repo.vpsConfig.value.apiToken))
        assertFalse(File(compose.activity.noBackupFilesDir, "ai-provider.enc").exists())
        compose.onAllNodesWithText(key).assertCountEquals(0)

        // Turning the lock off is checked straight after the click.
        vaultSwitch(1).performClick()
        assertFalse(repo.biometricLockEnabled.value)
    }

    @Test
    fun flagSecureSwitchOffAndOn() {
        openAi(settings = true)
        // secure() waits for idle before reading the window flags, so the switch's effect has
        // already been applied.
        fun secure(): Boolean {
            compose.waitForIdle()
            return compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        }
        // The starting state is read rather than assumed. Each click must flip both the window
        // flag and the stored setting.
        val before = secure()
        vaultSwitch(0).performClick()
        assertEquals(listOf(!before, !before), listOf(secure(), repo.flagSecureEnabled.value))
        vaultSwitch(0).performClick()
        assertEquals(listOf(before, before), listOf(secure(), repo.flagSecureEnabled.value))
    }

    @Test
    fun vpsSaveAutoSyncTestHealthAndPullPolicy(): Unit = VpsSyncStub("vps-$key").use { vps ->
        vps.rules += Triple("ip", "203.0.113.66", "C2 trên VPS")
        vps.rules += Triple("domain", "bad.example.test", "phishing")
        openAi(settings = true)
        type("VPS Base URL", vps.baseUrl)
        type("Bearer Ingest Token (đã mã hóa)", "vps-$key")
        type("Agent Prefix", "test-agent")
        scrollTo("Tự đồng bộ định kỳ khi bật Watchdog")
        // The auto-sync switch is the last toggleable on screen. After clicking it, the vault
        // holds every typed field with auto-sync on.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        val saved = repo.vault.loadVpsConfig()
        assertEquals(listOf(vps.baseUrl, "vps-$key", "test-agent", true), listOf(saved.baseUrl, saved.apiToken, saved.agentName, saved.autoSyncOnWatchdog))

        click("Test /health")
        // The note names the base URL once the health check passes.
        waitFor { "VPS ${vps.baseUrl} sẵn sàng" in vm.vpsNote.value }
        click("Kéo Policy")
        // Both stub rules must arrive as "[VPS Policy]" rules. Comparing them as a set ignores
        // their order.
        waitFor { repo.rules.value.count { it.description.startsWith("[VPS Policy]") } == 2 }
        val pulled = repo.rules.value.filter { it.description.startsWith("[VPS Policy]") }.map { it.type to it.value }.toSet()
        assertEquals(setOf(RuleType.BLOCK_IP to "203.0.113.66", RuleType.BLOCK_DOMAIN to "bad.example.test"), pulled)
    }
}
