// Stands in for a server's TLS certificate: a self-signed certificate (with the SANs asked for)
// and an SSLContext serving it, for the local HTTPS / TLS stand-ins the tests start.
package com.pririnix.sentinel.stubs

import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object TestCertificates {
    /** A server SSLContext with a fresh self-signed RSA certificate valid for [days] from now. */
    fun selfSignedServerContext(commonName: String, sans: List<String>, days: Int): Pair<SSLContext, X509Certificate> {
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=$commonName, O=NetSentinel Test")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + days * 86_400_000L), name, kp.public
        )
        val names = sans.map { san ->
            if (san.all { it.isDigit() || it == '.' }) GeneralName(GeneralName.iPAddress, InetAddress.getByName(san).hostAddress)
            else GeneralName(GeneralName.dNSName, san)
        }
        builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(names.toTypedArray()))
        val cert = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(kp.private)))
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val pw = "test".toCharArray()
        ks.setKeyEntry("server", kp.private, pw, arrayOf(cert))
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) } to cert
    }
}
