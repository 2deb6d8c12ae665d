package com.pririnix.sentinel.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pririnix.sentinel.stubs.WhoisStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The view model's jobs against the real engines: WHOIS (stand-in), ping (Debian's ping as /system/bin/ping), SLA, AI settings. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val vm = MainViewModel(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Checks cond every 50 ms until timeoutMs has passed, running the Robolectric main looper
     * before each check so results posted to the main thread land. The default 15 000 ms allows
     * about 300 checks. On timeout it fails the test rather than returning.
     */
    private fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("condition not met in $timeoutMs ms")
    }

    @Test
    fun whoisQueryFillsTheOutput() {
        // The registry stub holds the record, and the second stub only refers to it, so the query
        // succeeds only if one referral is followed.
        WhoisStub(records = mapOf("netsentinel.test" to "Domain Name: NETSENTINEL.TEST")).use { registry ->
            WhoisStub(referTo = registry.address).use { iana ->
                System.setProperty("netsentinel.whois.server", iana.address)
                try {
                    // The surrounding spaces must be trimmed, or the domain would not match the
                    // registry's key.
                    vm.runWhoisTool(" netsentinel.test ")
                    // This is read straight after the call, so the busy flag must be set before
                    // the job runs.
                    assertTrue(vm.whoisBusy.value)
                    waitFor { !vm.whoisBusy.value }
                } finally {
                    System.clearProperty("netsentinel.whois.server")
                }
                assertTrue(vm.whoisOutput.value, "Domain Name: NETSENTINEL.TEST" in vm.whoisOutput.value)
            }
        }
    }

    @Test
    fun aFailedPublicIpLookupKeepsTheDnsCheckAndIsReported() {
        // Binding port 0 and closing at once yields a port that is most likely not listening, so
        // the DNS query and the HTTPS fetch both fail quickly.
        val closed = ServerSocket(0).use { it.localPort }
        val props = mapOf("netsentinel.dns.integrityResolver" to "127.0.0.1", "netsentinel.dns.port" to "$closed",
            "netsentinel.wan.ipInfoUrl" to "https://127.0.0.1:$closed/json/")
        props.forEach(System::setProperty)
        try {
            vm.refreshNetworkAndWan()
            waitFor(30_000) { vm.toastMessage.value != null }
        } finally { props.keys.forEach(System::clearProperty) }
        assertTrue(vm.toastMessage.value, vm.toastMessage.value!!.startsWith("Lỗi: "))
        val wan = vm.repo.wanTelemetry.value
        // lastUpdatedMs > 0 shows the telemetry is still written when the IP lookup fails, and it
        // carries the failed DNS check's note.
        assertTrue(wan.lastUpdatedMs > 0 && wan.dnsIntegrityNote.startsWith("Không thể truy vấn DNS"))
        // With the lookup failed, the public IP keeps its placeholder text.
        assertEquals("Đang kiểm tra...", wan.publicIp)
    }

    @Test
    fun pingToolLogsRepliesAndStopsWhenToggled() {
        vm.togglePingTool(" 127.0.0.1 ")
        waitFor { vm.pingToolLog.value.any { "reply from 127.0.0.1" in it } }
        assertTrue(vm.pingRunning.value)
        // Toggling again with the same target stops the job, and the running flag drops before the
        // call returns.
        vm.togglePingTool("127.0.0.1")
        assertFalse(vm.pingRunning.value)
        Thread.sleep(1_200) // a probe already under way may still log its line
        // The count is taken after the grace period. The same count 1.5 s later shows that no new
        // probe was started.
        val lines = vm.pingToolLog.value.size
        Thread.sleep(1_500)
        assertEquals(lines, vm.pingToolLog.value.size)
    }

    @Test
    fun customSlaTargetGetsStatisticsWhileMonitored() {
        vm.addCustomSlaTarget("Loopback", "127.0.0.1")
        // The same address under a second name is not added, so one target remains.
        vm.addCustomSlaTarget("again", "127.0.0.1")
        assertEquals(1, vm.repo.pingTargets.value.size)
        vm.setSlaMonitoring(true)
        // At least two samples are needed for jitter to have one difference to average.
        waitFor { vm.repo.pingTargets.value.single().sent >= 2 }
        vm.toggleSlaMonitor()
        assertFalse(vm.slaMonitoring.value)
        val s = vm.repo.pingTargets.value.single()
        assertEquals(0, s.lost)
        assertEquals(s.sent, s.historyMs.size)
        assertTrue(s.minRttMs >= 1 && s.minRttMs <= s.maxRttMs)
        assertTrue(s.avgRttMs >= s.minRttMs && s.avgRttMs <= s.maxRttMs)
        // Jitter is the mean absolute difference of consecutive RTTs. For example, a history of
        // [10, 14, 11] gives (4 + 3) / 2 = 3.5.
        assertEquals(s.historyMs.zipWithNext { a, b -> Math.abs(b - a).toDouble() }.average(), s.jitterMs, 1e-9)
    }

    @Test
    fun aiSettingsNeedHttpsAndAreStoredInTheVault() {
        // A plain http URL is rejected with a toast, and nothing is stored.
        vm.saveAiProviderSettings("http://127.0.0.1:8443/v1", "sk-local", "local-model")
        assertEquals("URL API AI bắt buộc sử dụng giao thức HTTPS", vm.toastMessage.value)
        assertTrue(vm.repo.vault.loadAiProvider().apiKey.isEmpty())
        vm.saveAiProviderSettings("https://127.0.0.1:8443/v1/", "sk-local", "local-model")
        val stored = vm.repo.vault.loadAiProvider()
        assertEquals("https://127.0.0.1:8443/v1", stored.baseUrl)
        assertEquals("sk-local", stored.apiKey)
        assertEquals("local-model", stored.selectedModel)
    }
}
