/*
 * Checks two LAN readers against Robolectric's shadow system services.
 * LocalNetworkInfoProvider.readSnapshot is fed a Wi-Fi network with set link properties and
 * connection info and must turn them into addresses, subnet and radio details.
 * WifiSpectrumAnalyzer.scanWifiEnvironment is called first without location and nearby-Wi-Fi
 * permissions, then with them and two scan results, and must report per-AP security, per-channel
 * congestion and recommended channels.
 */
package com.pririnix.sentinel.engine.lan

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
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class LanProvidersTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Test fun snapshotReadsWifiLinkFromTheSystemServices() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        // The expected WI-FI transport label comes from this capability on the active network.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        val gateway = InetAddress.getByName("192.168.1.1")
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(InetAddress.getByName("192.168.1.23"), 24))
            addRoute(RouteInfo(IpPrefix(InetAddress.getByName("0.0.0.0"), 0), gateway, "wlan0", RouteInfo.RTN_UNICAST))
            addDnsServer(InetAddress.getByName("192.168.1.53"))
        })
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            // The SSID is set with surrounding quotes, as the platform reports it, and the
            // provider is expected to strip them to Office.
            shadowOf(it).setSSID("\"Office\""); shadowOf(it).setBSSID("aa:bb:cc:00:11:22"); shadowOf(it).setRssi(-51); shadowOf(it).setFrequency(5180)
        })
        val s = LocalNetworkInfoProvider.readSnapshot(app)
        assertEquals(listOf<Any>(true, "wlan0", "192.168.1.23", 24, "255.255.255.0", "192.168.1.0/24", "192.168.1.1", listOf("192.168.1.53")),
            listOf(s.isConnected, s.interfaceName, s.localIp, s.prefixLength, s.subnetMask, s.subnetCidr, s.gatewayIp, s.dnsServers))
        assertEquals(listOf<Any>("Office", "aa:bb:cc:00:11:22", -51, 5180, "WI-FI"),
            listOf(s.wifiSsid, s.wifiBssid, s.rssiDbm, s.frequencyMhz, s.transportType))
    }

    @Test fun wifiScanOfTwoApsGivesCongestionAndRecommendedChannels() = runBlocking {
        // Called with no permissions granted yet, so the scan must report that instead of failing.
        assertFalse(WifiSpectrumAnalyzer.scanWifiEnvironment(app).permissionGranted)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("Office", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
            ShadowScanResult.newInstance("Guest", "aa:bb:cc:00:00:02", "[ESS]", -60, 5180)
        ).onEach { it.channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ })
        // The current BSSID is passed in upper case while scan results are lower case; the result
        // lists BSSIDs upper-cased and matches the current AP regardless of case.
        val scan = WifiSpectrumAnalyzer.scanWifiEnvironment(app, currentBssid = "AA:BB:CC:00:00:01")
        assertTrue(scan.permissionGranted)
        assertEquals(listOf("AA:BB:CC:00:00:01" to true, "AA:BB:CC:00:00:02" to false), scan.accessPoints.map { it.bssid to it.isCurrentAp })
        // WPA2 capabilities give a WPA2-PSK summary, while bare [ESS] with no security bracket is
        // reported as open and insecure.
        assertEquals(listOf("WPA2-PSK" to false, "OPEN (Không mã hóa!)" to true), scan.accessPoints.map { it.securitySummary to it.isInsecure })
        // 2412 MHz maps to channel (2412 - 2407) / 5 = 1 in 2.4 GHz and 5180 MHz to (5180 - 5000)
        // / 5 = 36 in 5 GHz; each holds one AP, and the 2.4 GHz one keeps its RSSI of -40.
        assertEquals(1 to -40, scan.congestion.first { it.band == "2.4 GHz" && it.channel == 1 }.let { it.apCount to it.strongestRssi })
        assertEquals(1, scan.congestion.first { it.band == "5 GHz" && it.channel == 36 }.apCount)
        // With channels 1 and 36 each taken, the expected recommendations are 6 and 40.
        assertEquals(6 to 40, scan.recommended24Channel to scan.recommended5Channel)
    }
}
