/*
 * Covers the WAN monitor engine's ping, traceroute, speed test, public IP lookup and DNS integrity
 * check. It runs them against loopback, an address the kernel will not route, local HTTP servers
 * and two dnsmasq instances. System properties point each call at its local server and are set
 * before the call they redirect. The DNS test moves only the resolver port between calls. This
 * compares a resolver that returns the known addresses for the probed name with one that returns a
 * different address.
 */
package com.pririnix.sentinel.engine.wan

import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.stubs.IpInfoStub
import com.pririnix.sentinel.stubs.SpeedTestStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Needs /system/bin/ping -> /usr/bin/ping (iputils-ping), dnsmasq and root (for the unreachable route). */
class WanMonitorEngineTest {

    @Test fun pingAndTracerouteAnswerOnLoopbackAndStaySilentWhenUnreachable() = runBlocking {
        // pingOnce returns a round-trip time, here at least 1. When no reply comes it returns -1,
        // as the unreachable case below asserts.
        assertTrue(WanMonitorEngine.pingOnce("127.0.0.1", 1) >= 1)
        val seen = mutableListOf<WanMonitorEngine.TracerouteHop>()
        val trace = WanMonitorEngine.runTraceroute("127.0.0.1", 5) { seen += it }
        // On loopback the target answers at the first hop, so the trace is a single hop marked as
        // reached. Its RTT is copied from the result because it cannot be known in advance.
        assertEquals(listOf(WanMonitorEngine.TracerouteHop(1, "127.0.0.1", trace[0].rttMs, true)), trace)
        // The callback receives each hop as it is found, so the collected list must equal the
        // returned one.
        assertEquals(trace, seen)
        withUnreachableAddress { ip ->
            assertEquals(-1L, WanMonitorEngine.pingOnce(ip, 1))
            val hops = WanMonitorEngine.runTraceroute(ip, 3)
            // With no replies at all, the trace still yields one hop per TTL up to the maximum of
            // 3.
            assertEquals(listOf(1, 2, 3), hops.map { it.ttl })
            // Each silent hop carries the placeholders: "*" as its address, -1 as its RTT and not
            // reached.
            assertTrue(hops.toString(), hops.all { it.hopIp == "*" && it.rttMs == -1L && !it.reachedTarget })
        }
    }

    @Test fun speedTestAgainstLocalServerReportsMbps() = runBlocking {
        SpeedTestStub().use { server ->
            System.setProperty("netsentinel.speedtest.baseUrl", server.baseUrl)
            val steps = mutableListOf<String>()
            // The lambda receives one progress line per step, and three steps are expected. Both
            // speeds must be positive.
            val (down, up) = WanMonitorEngine.runWanSpeedTest { steps += it }
            assertTrue("down=$down up=$up", down > 0.0 && up > 0.0)
            assertEquals(3, steps.size)
        }
    }

    @Test fun publicIpLookupOfAnAddressTheEndpointCannotPlaceDashesTheRest() = runBlocking {
        IpInfoStub(emptyMap()).use { endpoint ->
            System.setProperty("netsentinel.wan.ipInfoUrl", endpoint.url)
            try {
                // An empty stub map means the endpoint cannot place the address. The engine keeps
                // the public IP it was given and fills every other field with a dash.
                assertEquals(WanTelemetry(publicIp = "127.0.0.1", isp = "—", asn = "—", city = "—", country = "—"), WanMonitorEngine.lookupPublicIp())
            } finally { System.clearProperty("netsentinel.wan.ipInfoUrl") }
        }
    }

    @Test fun dnsIntegrityTrustsAnHonestResolverAndFlagsOneThatLies() = runBlocking {
        Dnsmasq("--address=/one.one.one.one/1.1.1.1", "--address=/one.one.one.one/1.0.0.1").use { honest ->
            Dnsmasq("--address=/one.one.one.one/203.0.113.66").use { liar ->
                System.setProperty("netsentinel.dns.integrityResolver", "127.0.0.1")
                // integrityResolver names the resolver host and dns.port names its port, so
                // changing the port alone switches between the two dnsmasq instances.
                System.setProperty("netsentinel.dns.port", honest.port.toString())
                val (ok, note) = WanMonitorEngine.verifyDnsIntegrity("127.0.0.1")
                assertTrue(note, ok)
                System.setProperty("netsentinel.dns.port", liar.port.toString())
                // A null argument is accepted and the check still runs. The lying answer shows up
                // as a hijack warning that names the returned address.
                val (bad, hijack) = WanMonitorEngine.verifyDnsIntegrity(null)
                assertFalse(bad)
                assertTrue(hijack, hijack.startsWith("CẢNH BÁO DNS HIJACK") && "203.0.113.66" in hijack)
            }
        }
    }
}
