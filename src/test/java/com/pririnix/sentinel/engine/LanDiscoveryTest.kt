/*
 * Runs LAN discovery over a real listening loopback socket. It checks the hosts found, the open
 * port's risk and the device category.
 */
package com.pririnix.sentinel.engine

import com.pririnix.sentinel.engine.lan.LanDiscoveryEngine
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.RiskLevel
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LanDiscoveryTest {
    @Test
    fun discoveryFindsListeningPortsOfLoopbackHost() = runBlocking {
        // 8291 (Winbox) is one of the common ports and below Linux's ephemeral range.
        ServerSocket(8291, 4, InetAddress.getByName("127.0.0.1")).use {
            val snapshot = LocalNetworkSnapshot(isConnected = true, localIp = "127.0.0.1", prefixLength = 30, subnetCidr = "127.0.0.0/30")
            // last keeps the latest progress value, which must end at 1f.
            var last = 0f
            val devices = LanDiscoveryEngine.discover(snapshot) { p, _ -> last = p }

            assertEquals(listOf("127.0.0.1", "127.0.0.2"), devices.map { it.ip }.sorted())
            val me = devices.first { it.ip == "127.0.0.1" }
            val winbox = me.openPorts.single { it.port == 8291 }
            assertEquals(RiskLevel.MEDIUM, winbox.risk)
            assertTrue(me.riskLevel.weight >= RiskLevel.MEDIUM.weight)
            assertEquals(DeviceCategory.ROUTER, me.category)
            assertTrue(me.riskReasons.any { it.contains("8291") })
            assertTrue(devices.first { it.ip == "127.0.0.2" }.openPorts.none { it.port == 8291 })
            assertEquals(1f, last)
        }
    }
}
