/*
 * Runs the OTA updater and the VPS sync client against local stub servers, with Conscrypt switched
 * off under Robolectric. The OTA test publishes a build, checks for it from a lower version code
 * and compares the downloaded bytes. It then publishes a newer build and replaces only the served
 * file, and expects a SecurityException with no APK left under exports. The VPS test uses one
 * token for both the stub and the config. It checks the health call, the fields of a pushed
 * snapshot, how pulled rule triples become suggested rules, and that a wrong token is refused.
 */
package com.pririnix.sentinel.engine.vps

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pririnix.sentinel.model.AiSuggestedRule
import com.pririnix.sentinel.model.CorrelationReport
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.RuleType
import com.pririnix.sentinel.model.VpsSyncConfig
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.model.WifiScanSnapshot
import com.pririnix.sentinel.stubs.OtaServerStub
import com.pririnix.sentinel.stubs.VpsSyncStub
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VpsOtaTest {

    @Test fun otaInstallsAnApkWithTheRightHashAndRefusesATamperedOne() = runBlocking {
        OtaServerStub().use { ota ->
            val context = ApplicationProvider.getApplicationContext<Context>()
            val apk = ByteArray(300_000) { (it % 251).toByte() }
            ota.publish(6, "1.5.0", apk)
            // currentVersionCode 5 is below the published 6, so hasUpdate must be true. If it is
            // not, the status message becomes the assertion text.
            val check = OtaUpdater.checkForUpdate(ota.baseUrl, currentVersionCode = 5)
            assertTrue(check.statusMessage, check.hasUpdate)
            // The empty lambda ignores progress callbacks. getOrThrow rethrows any download or
            // verification failure, so the test fails with its cause.
            assertArrayEquals(apk, OtaUpdater.downloadAndVerifyApk(context, check.info!!) {}.getOrThrow().readBytes())

            ota.publish(7, "1.6.0", apk)
            // Version 7 is published with the original bytes, and then only the served file is
            // swapped for a copy whose first byte differs. Download and verification therefore no
            // longer agree.
            ota.replaceFile(apk.copyOf().also { it[0] = 7 })
            // Checking from version 6 finds version 7, whose download must come back as a failed
            // Result rather than throw.
            val tampered = OtaUpdater.downloadAndVerifyApk(context, OtaUpdater.checkForUpdate(ota.baseUrl, 6).info!!) {}
            assertTrue(tampered.exceptionOrNull() is SecurityException)
            // A rejected download must leave no file under the name the updater uses for version
            // 7.
            assertFalse(File(context.filesDir, "exports/NetSentinelOS_v7.apk").exists())
        }
    }

    @Test fun vpsHealthSnapshotPushAndPolicyPull() = runBlocking {
        VpsSyncStub("tok-1").use { vps ->
            vps.rules += Triple("ip", "203.0.113.9", "C2 đã biết")
            vps.rules += Triple("domain", "bad.example.test", "")
            val config = VpsSyncConfig(baseUrl = vps.baseUrl, apiToken = "tok-1", agentName = "ci-agent")
            assertTrue(VpsSyncClient.testHealth(config).ok)

            // The push carries a site name and a LAN snapshot with only a local IP set. The stub
            // keeps each pushed body as parsed JSON, so the stored fields can be read back one by
            // one.
            val push = VpsSyncClient.pushRedactedTelemetry(config, "HQ", LocalNetworkSnapshot(localIp = "192.168.1.23"),
                WanTelemetry(), CorrelationReport(), emptyList(), emptyList(), WifiScanSnapshot())
            assertTrue(push.message, push.ok)
            val stored = vps.snapshots.single()
            assertEquals("ci-agent", stored["agentName"]!!.jsonPrimitive.content)
            assertEquals("192.168.1.23", stored["lan"]!!.jsonObject["localIp"]!!.jsonPrimitive.content)

            // The stub's "ip" and "domain" types map to BLOCK_IP and BLOCK_DOMAIN. The list
            // comparison also requires the stub's order.
            assertEquals(listOf(AiSuggestedRule(RuleType.BLOCK_IP, "203.0.113.9", "C2 đã biết"),
                AiSuggestedRule(RuleType.BLOCK_DOMAIN, "bad.example.test", "Chính sách từ VPS sentinel-vps.example")),
                VpsSyncClient.pullFirewallPolicy(config).pulledRules)
            // A token that differs from the stub's makes the pull report ok = false instead of
            // throwing.
            assertFalse(VpsSyncClient.pullFirewallPolicy(config.copy(apiToken = "wrong")).ok)
        }
    }
}
