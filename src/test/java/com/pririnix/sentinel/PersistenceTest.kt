/*
 * Tests state that must outlive a restart. Each test builds a fresh SentinelRepository over the
 * same Application, and that instance reads back what the earlier one wrote to disk.
 */
package com.pririnix.sentinel

import androidx.test.core.app.ApplicationProvider
import com.pririnix.sentinel.data.SentinelRepository
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.model.RuleType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

/** State kept across restarts: repository JSON, the encrypted vault (FakeAndroidKeyStore), the crash report. */
@RunWith(RobolectricTestRunner::class)
class PersistenceTest {

    private val app: SentinelApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun repositoryStateSurvivesRestart() {
        val first = SentinelRepository(app)
        first.addFirewallRule(RuleType.BLOCK_DOMAIN, "evil.example", "")
        first.toggleDarkTheme()

        val restarted = SentinelRepository(app)
        assertTrue(restarted.darkTheme.value)
        assertTrue(restarted.rules.value.any { it.type == RuleType.BLOCK_DOMAIN && it.value == "evil.example" })
        // Comparing the whole list also checks that the rule's other fields survive, not just its
        // type and value.
        assertEquals(first.rules.value, restarted.rules.value)
    }

    @Test
    fun vaultKeepsAiKeyAcrossRestartUntilWiped() {
        val config = AiProviderConfig(apiKey = "sk-test-4242", selectedModel = "gpt-test")
        SentinelRepository(app).updateAiConfig(config)
        // ISO_8859_1 maps every byte to one char, so contains can search the raw encrypted bytes
        // for the plain key.
        val stored = File(app.noBackupFilesDir, "ai-provider.enc").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(stored.contains("sk-test-4242"))

        val restarted = SentinelRepository(app)
        assertEquals(config, restarted.aiConfig.value)
        File(app.noBackupFilesDir, "routers.enc.tmp").mkdirs() // the routers' file cannot be written
        restarted.saveRouterProfile(RouterProfile(id = "", name = "Core", urlOrHost = "https://127.0.0.2/"))
        // The failed router save must leave the AI config readable by a new instance.
        assertEquals(config, SentinelRepository(app).aiConfig.value)
        restarted.wipeAllVaultCredentials()
        // After the wipe, a new instance falls back to the default AiProviderConfig.
        assertEquals(AiProviderConfig(), SentinelRepository(app).aiConfig.value)
    }

    @Test
    fun uncaughtCrashIsRecordedReadAndCleared() {
        assertNull(app.readLastCrashReport())
        // join returns only after the thread ends, and Java runs the uncaught-exception handler
        // before that, so the report exists when it is read.
        thread(name = "worker-crash") { throw IllegalStateException("boom-17") }.join()

        val report = app.readLastCrashReport()
        // The report must name both the crashing thread and the exception's class and message.
        assertTrue(report!!.contains("worker-crash") && report.contains("IllegalStateException: boom-17"))
        app.clearLastCrashReport()
        assertNull(app.readLastCrashReport())
    }
}
