// Stands in for the OTA update server (OtaUpdater's server): HTTPS GET /api/v1/sentinel/update.json
// describes the published build (versionCode, versionName, apkUrl, and the SHA-256 of the APK as
// published), and GET /files/<name>.apk serves the APK file's current bytes.
package com.pririnix.sentinel.stubs

import com.sun.net.httpserver.HttpsServer
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OtaServerStub : AutoCloseable {
    private var versionCode = 0
    private var versionName = ""
    private var publishedSha = ""
    private var apk = ByteArray(0)

    private val server: HttpsServer = LoopbackTls.httpsServer { ex ->
        val path = ex.requestURI.path
        when {
            path == "/api/v1/sentinel/update.json" && versionCode > 0 -> LoopbackTls.reply(ex, 200, buildJsonObject {
                put("versionCode", versionCode); put("versionName", versionName)
                put("apkUrl", "$baseUrl/files/NetSentinelOS-$versionName.apk"); put("sha256", publishedSha)
            }.toString())
            path == "/files/NetSentinelOS-$versionName.apk" -> {
                ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, apk.size.toLong())
                ex.responseBody.use { it.write(apk) }
            }
            else -> LoopbackTls.reply(ex, 404, """{"error":"not found"}""")
        }
    }

    val baseUrl = LoopbackTls.baseUrl(server)

    /** Publishes a build: the manifest names it and carries the SHA-256 of [bytes]. */
    fun publish(code: Int, name: String, bytes: ByteArray) {
        versionCode = code; versionName = name; apk = bytes
        publishedSha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /** Replaces the served file without touching the manifest (a tampered mirror). */
    fun replaceFile(bytes: ByteArray) { apk = bytes }

    override fun close() = server.stop(0)
}
