/*
 * Exercises two on-device outputs under Robolectric: ReportExporter turns the repository's devices
 * and alerts into a text report, and LocalCaManager produces a local certificate authority file.
 * The report test seeds a SentinelRepository with one device and one alert, exports, and searches
 * the written file for both. The CA test calls the creator twice and parses the resulting PEM with
 * the standard X.509 factory to check it is a reused, self-signed 2048-bit RSA CA.
 */
package com.pririnix.sentinel.engine

import androidx.test.core.app.ApplicationProvider
import com.pririnix.sentinel.data.SentinelRepository
import com.pririnix.sentinel.engine.dpi.LocalCaManager
import com.pririnix.sentinel.engine.soc.ReportExporter
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.PortFinding
import com.pririnix.sentinel.model.RiskLevel
import android.content.Context
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportAndCaTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun auditReportHoldsDevicesAndAlerts() {
        val repo = SentinelRepository(context)
        repo.upsertDevices(listOf(NetworkDevice(ip = "10.0.0.7", mac = "00:11:32:AA:BB:CC", vendor = "Synology NAS",
            openPorts = listOf(PortFinding(port = 445, service = "SMB", risk = RiskLevel.HIGH)), riskLevel = RiskLevel.HIGH,
            riskReasons = listOf("Cổng 445/SMB (Cao)"))))
        repo.addAlert(AlertSeverity.CRITICAL, AlertCategory.ARP_SPOOF, "Gateway MAC đổi", "từ A sang B", sourceIp = "10.0.0.1")

        // Export reads from the repository passed in, so it must follow the upsertDevices and
        // addAlert calls that seed it.
        val file = ReportExporter.exportAuditReport(context, repo)
        assertEquals(File(context.filesDir, "exports"), file.parentFile)
        val text = file.readText()
        // The device is expected as a table row of IP then MAC between pipe separators, and its
        // open port rendered as port/service, e.g. 445/SMB.
        assertTrue(text.contains("| 10.0.0.7 | 00:11:32:AA:BB:CC |") && text.contains("445/SMB") && text.contains("Cổng 445/SMB (Cao)"))
        assertTrue(text.contains("Gateway MAC đổi") && text.contains("từ A sang B") && text.contains("10.0.0.1"))
    }

    @Test
    fun localCaIsGeneratedOnceAsSelfSignedCa() {
        // Called twice on purpose: the second call must return the same path with byte-identical
        // PEM, showing the CA is created once and then reused instead of regenerated.
        val first = LocalCaManager.getOrCreateCaCertificateFile(context)
        val pem = first.readText()
        val second = LocalCaManager.getOrCreateCaCertificateFile(context)
        assertEquals(first, second)
        assertEquals(pem, second.readText())
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(first.inputStream()) as X509Certificate
        // getBasicConstraints returns -1 for a non-CA certificate, so 0 or more means the CA flag
        // is set; verify with the certificate's own public key throws on mismatch, so passing it
        // shows the certificate is self-signed.
        assertTrue(cert.basicConstraints >= 0)
        cert.verify(cert.publicKey)
        assertEquals(2048, (cert.publicKey as java.security.interfaces.RSAPublicKey).modulus.bitLength())
    }
}
