/*
 * Reads a RouterOS router over its REST API into one MikroTikRestSnapshot. fetchSnapshot first
 * validates the profile's HTTPS URL and builds a base URL with baseUrl. It then calls get once per
 * endpoint, in a fixed order, and summarizes the JSON. Each get opens its own connection with
 * Basic credentials, caps the body at MAX_BYTES and throws on any non-2xx status. A throw from the
 * resource, identity, interface or lease read turns the whole result into an error snapshot, while
 * a failing log read only leaves recentLogs empty.
 */
package com.pririnix.sentinel.engine.mgmt

import com.pririnix.sentinel.data.OuiDatabase
import com.pririnix.sentinel.data.SecurityConfigValidator
import com.pririnix.sentinel.model.DhcpLeaseEntry
import com.pririnix.sentinel.model.MikroTikRestSnapshot
import com.pririnix.sentinel.model.RouterProfile
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * RouterOS v7 REST API over HTTPS (Basic auth): resource, identity, interfaces, DHCP leases and
 * the newest log lines, read into one [MikroTikRestSnapshot]. Blocking.
 */
object MikroTikRestClient {
    /**
     * Upper bound on one response body, 524288 bytes. get throws once the running total would pass
     * it, so a 600 KiB lease table fails the snapshot instead of being truncated.
     */
    private const val MAX_BYTES = 512 * 1024
    /**
     * takeLast keeps only the last 30 entries of the log array, in the order the router returned
     * them.
     */
    private const val LOG_LINES = 30

    fun fetchSnapshot(profile: RouterProfile): MikroTikRestSnapshot {
        // Validation runs before any network call; on failure the snapshot carries the raw
        // urlOrHost, since no base URL has been built yet.
        val check = SecurityConfigValidator.validateHttpsUrl(profile.urlOrHost, "URL Router HTTPS")
        if (!check.ok) return MikroTikRestSnapshot(url = profile.urlOrHost, error = check.error)
        val base = baseUrl(profile)
        return try {
            val resource = get(base, "/rest/system/resource", profile).jsonObject
            val identity = get(base, "/rest/system/identity", profile).jsonObject
            val interfaces = get(base, "/rest/interface", profile).jsonArray.map { it.jsonObject }
            val leases = get(base, "/rest/ip/dhcp-server/lease", profile).jsonArray.map { it.jsonObject }
            // The log is optional: a user without the "read" policy on logs still gets the rest.
            val logs = runCatching { get(base, "/rest/log", profile).jsonArray.map { it.jsonObject } }.getOrDefault(emptyList())

            val leaseEntries = leases.mapNotNull { l ->
                val ip = l.str("active-address").ifBlank { l.str("address") }
                val mac = l.str("active-mac-address").ifBlank { l.str("mac-address") }
                if (ip.isBlank() || mac.isBlank()) null
                else DhcpLeaseEntry(ip, OuiDatabase.normalizeMac(mac), l.str("host-name"), l.str("status"))
            }
            MikroTikRestSnapshot(
                url = base,
                identity = identity.str("name"),
                version = resource.str("version"),
                boardName = resource.str("board-name"),
                uptime = resource.str("uptime"),
                cpuLoad = resource.str("cpu-load"),
                freeMemory = mib(resource.str("free-memory")),
                totalMemory = mib(resource.str("total-memory")),
                interfacesCount = interfaces.size,
                interfacesSummary = interfaces.map { i ->
                    val state = when {
                        // disabled is tested before running, so a disabled interface that also
                        // reports running="true" is shown as "disabled".
                        i.str("disabled") == "true" -> "disabled"
                        i.str("running") == "true" -> "running"
                        else -> "down"
                    }
                    "${i.str("name")} (${i.str("type")}) • $state • RX ${i.str("rx-byte").ifBlank { "0" }} B / TX ${i.str("tx-byte").ifBlank { "0" }} B"
                },
                dhcpLeasesCount = leases.size,
                dhcpLeasesSummary = leaseEntries.map { "${it.ip} • ${it.mac} • ${it.hostname.ifBlank { "?" }} (${it.status.ifBlank { "?" }})" },
                dhcpLeaseEntries = leaseEntries,
                recentLogs = logs.takeLast(LOG_LINES).map { "${it.str("time")} ${it.str("topics")}: ${it.str("message")}" },
            )
        } catch (e: Exception) {
            // Any exception from the required reads, including a JSON shape mismatch in jsonObject
            // or jsonArray, becomes the error text; the exception's class name is used when it has
            // no message.
            MikroTikRestSnapshot(url = base, error = e.message ?: e.javaClass.simpleName)
        }
    }

    /** The profile's port is used when the URL names none. */
    private fun baseUrl(profile: RouterProfile): String {
        val normalized = SecurityConfigValidator.normalizeBaseUrl(profile.urlOrHost)
        val uri = URI(normalized)
        if (uri.port != -1 || profile.port == 443) return normalized
        return URI(uri.scheme, null, uri.host, profile.port, uri.path, null, null).toString()
    }

    private fun get(base: String, path: String, profile: RouterProfile): JsonElement {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            // With redirects off, a 3xx answer is not followed and ends in the non-2xx error
            // below.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 8000
            conn.readTimeout = 12_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "NetSentinelOS/1.2")
            // Credentials go out on every request without waiting for a challenge, as Base64 of
            // "username:password" in UTF-8.
            val token = Base64.getEncoder().encodeToString("${profile.username}:${profile.password}".toByteArray(Charsets.UTF_8))
            conn.setRequestProperty("Authorization", "Basic $token")
            // The trust override applies only to HTTPS connections on profiles with
            // allowSelfSignedLan; all other connections keep the platform's default certificate
            // and host name checks.
            if (conn is HttpsURLConnection && profile.allowSelfSignedLan) {
                // Any certificate and host name are accepted, only for routers marked as
                // self-signed LAN devices.
                val ctx = SSLContext.getInstance("TLS")
                ctx.init(null, arrayOf<TrustManager>(AcceptAnyServer), SecureRandom())
                conn.sslSocketFactory = ctx.socketFactory
                conn.setHostnameVerifier { _, _ -> true }
            }
            val code = conn.responseCode
            // The error body is read as well, so the message can quote it. errorStream may be
            // null, and the body then stays empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val bos = ByteArrayOutputStream()
            stream?.use { inp ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    // The size is checked before writing, so bos never holds more than MAX_BYTES.
                    if (bos.size() + n > MAX_BYTES) error("Phản hồi RouterOS vượt ${MAX_BYTES / 1024} KB")
                    bos.write(buf, 0, n)
                }
            }
            val body = bos.toString("UTF-8")
            when {
                // 401 is matched before the generic non-2xx case, which quotes the path, the
                // status and the first 120 characters of the body.
                code == 401 -> error("Sai user/password RouterOS (HTTP 401)")
                code !in 200..299 -> error("RouterOS $path HTTP $code ${body.take(120)}")
            }
            // A 2xx body that is not JSON throws here, and fetchSnapshot catches it.
            return Json.parseToJsonElement(body)
        } finally {
            // Runs after error() too, so every call releases its connection.
            conn.disconnect()
        }
    }

    /** RouterOS REST sends every value as a string. */
    private fun JsonObject.str(key: String): String = when (val v = this[key]) {
        // A missing key and JSON null both read as "", which the ifBlank fallbacks and the "0" and
        // "?" placeholders rely on.
        null, JsonNull -> ""
        is JsonPrimitive -> v.content
        is JsonArray, is JsonObject -> v.toString()
    }

    /**
     * "268435456" gives 268435456 / 1048576 = 256.0, so "256.0 MiB"; a non-numeric value is
     * returned unchanged.
     */
    private fun mib(bytes: String): String =
        bytes.toLongOrNull()?.let { "%.1f MiB".format(java.util.Locale.US, it / 1048576.0) } ?: bytes

    /**
     * Both check methods return without inspecting the chain, and no issuers are advertised. get
     * installs it only for self-signed LAN profiles.
     */
    private object AcceptAnyServer : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
