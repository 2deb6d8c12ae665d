/*
 * Checks the evil-twin rule of the threat correlation engine on Wi-Fi scans of two access points
 * that share the connected SSID. When one of them is an open network with another BSSID, the
 * engine must report exactly one evil twin. When both use matching WPA2 security, it must report
 * no findings and a health score of 100.
 */
package com.pririnix.sentinel.engine.soc

import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.model.WifiApRecord
import com.pririnix.sentinel.model.WifiScanSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThreatCorrelationEngineTest {

    private fun ap(bssid: String, vendor: String, security: String, insecure: Boolean) =
        WifiApRecord("Office", bssid, vendor, -48, 2437, 6, "2.4 GHz", 20, "[$security]", security, insecure)

    /**
     * Every other input is empty or null, so any finding can only come from the access-point list.
     */
    private fun correlate(vararg aps: WifiApRecord) = ThreatCorrelationEngine.correlate(
        localNet = LocalNetworkSnapshot(isConnected = true, wifiSsid = "Office"),
        wan = WanTelemetry(),
        wifiScan = WifiScanSnapshot(accessPoints = aps.toList()),
        devices = emptyList(), alerts = emptyList(), packets = emptyList(), dlpStats = emptyList(),
        pingTargets = emptyList(), activeSite = null,
    )

    @Test
    fun evilTwinOnlyForSameSsidWithDowngradedSecurity() {
        // The second record keeps the SSID but drops to open security with a different BSSID and
        // vendor. That downgrade is what must be counted once.
        val twin = correlate(ap("24:5a:4c:00:00:01", "Ubiquiti", "WPA2-PSK", false), ap("50:c7:bf:00:00:02", "TP-Link", "Open", true))
        assertTrue(twin.findings.any { it.id == "corr-evil-twin" })
        assertEquals(1, twin.evilTwinCount)

        val clean = correlate(ap("24:5a:4c:00:00:01", "Ubiquiti", "WPA2-PSK", false), ap("24:5a:4c:00:00:02", "Ubiquiti", "WPA2-PSK", false))
        assertEquals(emptyList<Any>(), clean.findings)
        assertEquals(100, clean.healthScore)
    }
}
