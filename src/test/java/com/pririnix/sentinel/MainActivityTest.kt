/*
 * Checks two jobs of MainActivity against the real repository. With the lock set before launch,
 * only the lock screen shows until Robolectric's biometric shadow reports success. After unlock,
 * the window's FLAG_SECURE bit follows the repository setting.
 */
package com.pririnix.sentinel

import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.pririnix.sentinel.ui.components.MainNavTab
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/** The activity's own jobs: the biometric lock hides the app until the platform prompt succeeds; FLAG_SECURE follows the setting. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun biometricLockAndFlagSecure() {
        val repo = SentinelApplication.instance.repository
        // Set before the launch so the activity starts locked.
        repo.setBiometricLock(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("NetSentinel OS đang khóa").assertIsDisplayed()
            // Zero nodes with the Dashboard label proves the app content is not composed behind
            // the lock.
            compose.onAllNodesWithText(MainNavTab.DASHBOARD.label).assertCountEquals(0)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.bottomBarTab(MainNavTab.DASHBOARD).assertIsDisplayed()

            fun secure(): Int {
                var flags = 0
                // waitForIdle lets the setting change reach the window before the flags are read;
                // the mask returns FLAG_SECURE or 0.
                compose.waitForIdle()
                scenario.onActivity { flags = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
                return flags
            }
            assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure())
            repo.setFlagSecure(false)
            assertEquals(0, secure())
        }
    }
}
