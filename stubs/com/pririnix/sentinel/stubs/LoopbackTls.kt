// Stands in for a publicly trusted server certificate: a self-signed certificate for 127.0.0.1 made
// with the JDK's keytool when first used, which the test JVM is made to trust, plus the HTTPS server
// (JDK com.sun.net.httpserver) that the HTTPS stand-ins run on.
package com.pririnix.sentinel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object LoopbackTls {
    private const val PASS = "loopback"

    val sslContext: SSLContext by lazy {
        val store = File(Files.createTempDirectory("loopback-tls").toFile(), "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "loopback", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASS, "-keypass", PASS)
            .redirectErrorStream(true).start()
        val log = p.inputStream.readBytes().decodeToString()
        check(p.waitFor() == 0) { "keytool: $log" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("loopback", keys.getCertificate("loopback")) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    /** Makes HTTPS clients in this JVM trust the loopback certificate (and only it). */
    fun install() {
        SSLContext.setDefault(sslContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    /** Starts an HTTPS server on 127.0.0.1 (free port); [handler] answers every request. */
    fun httpsServer(handler: (HttpExchange) -> Unit): HttpsServer {
        install()
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext)
            createContext("/") { ex ->
                try { handler(ex) } catch (e: Exception) { runCatching { reply(ex, 500, "{\"error\":\"${e.javaClass.simpleName}\"}") } }
                finally { ex.close() }
            }
            start()
        }
    }

    fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** "Bearer <token>" check shared by the stand-ins that require a key. */
    fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    fun baseUrl(server: HttpsServer) = "https://127.0.0.1:${server.address.port}"
}
