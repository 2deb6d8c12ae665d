package com.pririnix.sentinel.engine

import com.pririnix.sentinel.engine.mgmt.MikroTikRestClient
import com.pririnix.sentinel.engine.mgmt.OnvifProbe
import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.stubs.OnvifCameraStub
import com.pririnix.sentinel.stubs.RouterOsRestStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ManagementProbesTest {

    @Test
    fun mikroTikRestReadsRouterStateAndLeases() {
        RouterOsRestStub("api-ro", "s3cret").use { router ->
            router.addLease("192.168.88.23", "4c:5e:0c:11:22:33", "nvr-lobby")
            val profile = RouterProfile(id = "r1", name = "Core", urlOrHost = router.url, username = "api-ro", password = "s3cret", allowSelfSignedLan = true)

            val snap = MikroTikRestClient.fetchSnapshot(profile)
            assertNull(snap.error)
            assertEquals("NS-Core-Router", snap.identity)
            assertEquals(3, snap.interfacesCount)
            assertEquals("192.168.88.23", snap.dhcpLeaseEntries.single().ip)
            // The lease was added with a lowercase MAC, so the client is expected to return it
            // uppercased.
            assertEquals("4C:5E:0C:11:22:33", snap.dhcpLeaseEntries.single().mac)

            // Wrong password: the router refuses and logs it; the self-signed certificate is refused without the flag.
            assertTrue(MikroTikRestClient.fetchSnapshot(profile.copy(password = "x")).error!!.contains("401"))
            // Must run after the wrong-password call, whose refusal is what recentLogs is expected
            // to contain.
            assertTrue(MikroTikRestClient.fetchSnapshot(profile).recentLogs.any { it.contains("login failure") })
            assertNotNull(MikroTikRestClient.fetchSnapshot(profile.copy(allowSelfSignedLan = false)).error)
        }
    }

    @Test
    fun onvifProbeReadsCameraStreamAndSnapshot() {
        OnvifCameraStub("admin", "12345").use { cam ->
            val r = OnvifProbe.probe("127.0.0.1", cam.port, "admin", "12345")
            assertNull(r.error)
            assertEquals("Hikvision", r.manufacturer)
            assertEquals(cam.firmware, r.firmware)
            assertEquals(listOf("rtsp://127.0.0.1:${cam.rtspPort}/Streaming/Channels/101"), r.rtspCandidates)
            // rtspStatus doubles as the failure message, so a failing run prints what the probe
            // got.
            assertTrue(r.rtspStatus, r.rtspStatus.contains("DESCRIBE 200"))
            // The !! turns a missing snapshot into an exception instead of a plain assertion
            // failure.
            assertEquals(0xD8.toByte(), r.snapshotBytes!![1])
            assertTrue(r.securityFindings.any { it.contains("mặc định") })
            assertTrue(r.securityFindings.any { it.contains("RTSP") })

            val denied = OnvifProbe.probe("127.0.0.1", cam.port, "admin", "wrong")
            assertTrue(denied.error!!.contains("not Authorized"))
            // On refusal no device details are kept, and manufacturer stays an empty string.
            assertEquals("", denied.manufacturer)
        }
    }
}
