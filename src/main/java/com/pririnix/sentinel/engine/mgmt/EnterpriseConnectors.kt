/*
 * Pulls state from two kinds of LAN gear and turns it into an EnterpriseConnectorSnapshot paired
 * with the parsed DHCP leases. The UniFi path posts JSON credentials and keeps the returned
 * session cookies as one header value. It then makes two authenticated GETs through a shared
 * connection factory, which can install a permissive TLS setup. The OpenWrt path runs one compound
 * shell command over SSH and splits its output at echoed marker lines, which
 * parseOpenWrtDhcpLeases depends on. Both fetchers run on Dispatchers.IO and report login, read
 * and SSH failures through the snapshot's error field rather than throwing.
 */
package com.pririnix.sentinel.engine.mgmt

import com.pririnix.sentinel.model.DhcpLeaseEntry
import com.pririnix.sentinel.model.EnterpriseConnectorSnapshot
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** UniFi (cookie session), OpenWrt (SSH). */
object EnterpriseConnectors {
    /**
     * Limit on the bytes read from one response body: getAuthedJson throws as soon as the running
     * total exceeds it, so a body of 256 KB plus one byte fails.
     */
    private const val MAX_BYTES = 256 * 1024

    suspend fun fetchUniFiSnapshot(
        baseUrl: String,
        username: String,
        password: String,
        allowSelfSignedLan: Boolean = false,
    ): Pair<EnterpriseConnectorSnapshot, List<DhcpLeaseEntry>> =
        withContext(Dispatchers.IO) {
            val base = baseUrl.trim().trimEnd('/')
            val login = buildJsonObject { put("username", username); put("password", password) }.toString()
            // The second login path is tried only when the first yields null, meaning a non-2xx
            // status, no Set-Cookie header, or any exception.
            val cookie =
                tryLogin("$base/api/auth/login", login, allowSelfSignedLan)
                    ?: tryLogin("$base/api/login", login, allowSelfSignedLan)

            // Besides rejecting a failed login, isNullOrBlank smart-casts cookie to non-null for
            // the authenticated calls below.
            if (cookie.isNullOrBlank()) {
                return@withContext Pair(
                    EnterpriseConnectorSnapshot(
                        "UniFi Network",
                        base,
                        "",
                        error = "Đăng nhập thất bại hoặc web UI chưa tắt 2FA / đúng API path",
                    ),
                    emptyList(),
                )
            }

            // These are declared outside runCatching so the failure branch can still report what
            // was read, e.g. the clients length when only the device request failed.
            var clients = ""
            var devices = ""
            var leases = emptyList<DhcpLeaseEntry>()
            runCatching {
                clients = getAuthedJson("$base/api/s/default/stat/sta", cookie, allowSelfSignedLan)
                devices = getAuthedJson("$base/api/s/default/stat/device", cookie, allowSelfSignedLan)
                leases = DhcpLeaseParsers.parseUniFiClients(clients)
            }.onFailure {
                // Because leases is assigned after both requests and the parse, it is still empty
                // whenever this branch runs, so the lease list and client lines here come out
                // empty.
                return@withContext Pair(
                    EnterpriseConnectorSnapshot(
                        "UniFi Network",
                        base,
                        "Đăng nhập OK nhưng đọc API lỗi",
                        listOf("Clients JSON bytes" to clients.length.toString()),
                        leases.map { l -> "${l.ip} • ${l.hostname}" },
                        error = it.message,
                    ),
                    leases,
                )
            }

            // Only the first 25 leases go into the display list and the raw text is cut to 8000
            // characters, while the full lease list is returned as the pair's second element.
            Pair(
                EnterpriseConnectorSnapshot(
                    vendorLabel = "UniFi Network",
                    host = base,
                    summary = "UniFi OK • ${leases.size} client(s)",
                    metrics =
                        listOf(
                            "Clients trong response" to leases.size.toString(),
                            "Devices JSON size" to devices.length.toString(),
                        ),
                    devicesOrClients = leases.take(25).map { l -> "${l.ip} • ${l.mac} • ${l.hostname}" },
                    rawOutput = (clients + "\n" + devices).take(8000),
                ),
                leases,
            )
        }

    /** SSH OpenWrt — cat /tmp/dhcp.leases */
    suspend fun fetchOpenWrtSnapshot(
        host: String,
        port: Int = 22,
        username: String = "root",
        password: String,
    ): Pair<EnterpriseConnectorSnapshot, List<DhcpLeaseEntry>> =
        withContext(Dispatchers.IO) {
            // Each echoed marker separates one section, and stderr is discarded so a missing file
            // or command leaves its section empty instead of breaking the parse.
            val cmd =
                "cat /etc/openwrt_release 2>/dev/null | head -n 4; " +
                    "echo '===MEM==='; free -m | head -n 3; " +
                    "echo '===LEASES==='; cat /tmp/dhcp.leases 2>/dev/null; " +
                    "echo '===WIFI==='; iwinfo 2>/dev/null | head -n 25"
            // fold turns the SSH Result into a snapshot either way; on failure the message falls
            // back to a fixed text when the exception has none.
            SshClientManager.executeCommand(host, port, username, password, cmd).fold(
                onSuccess = { out ->
                    val leases = parseOpenWrtDhcpLeases(out)
                    Pair(
                        EnterpriseConnectorSnapshot(
                            vendorLabel = "OpenWrt",
                            host = host,
                            summary = "OpenWrt SSH OK • Đọc được ${leases.size} DHCP leases & trạng thái Wi-Fi/RAM",
                            metrics = listOf("DHCP Leases" to leases.size.toString()),
                            devicesOrClients = leases.map { "${it.ip} • ${it.mac} • ${it.hostname}" },
                            rawOutput = out.lines().filter { it.isNotBlank() }.take(35).joinToString("\n"),
                        ),
                        leases,
                    )
                },
                onFailure = { e ->
                    Pair(
                        EnterpriseConnectorSnapshot(
                            vendorLabel = "OpenWrt",
                            host = host,
                            summary = "",
                            error = e.message ?: "Lỗi SSH OpenWrt",
                        ),
                        emptyList(),
                    )
                },
            )
        }

    /** Lines of /tmp/dhcp.leases: expiry, MAC, IPv4, hostname ("*" when unknown), client id. */
    fun parseOpenWrtDhcpLeases(rawOutput: String): List<DhcpLeaseEntry> {
        val out = mutableListOf<DhcpLeaseEntry>()
        // If the leases marker is missing, the whole output is scanned; if the Wi-Fi marker is
        // missing, substringBefore keeps everything after the leases marker.
        val idx = rawOutput.indexOf("===LEASES===")
        val section = if (idx >= 0) rawOutput.substring(idx).substringBefore("===WIFI===") else rawOutput
        for (line in section.lines()) {
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size < 4) continue
            // Three dots in the third field and a colon in the second keep IPv4 leases and skip
            // release, memory and other non-lease lines.
            if (parts[2].count { it == '.' } == 3 && parts[1].contains(":")) {
                val hostname = if (parts[3] == "*") "" else parts[3]
                out.add(DhcpLeaseEntry(parts[2], parts[1].uppercase(Locale.ROOT), hostname, "bound"))
            }
        }
        return out
    }

    /**
     * Returns the session cookies as one Cookie header value, or null on any failure, since
     * runCatching also swallows connection and I/O exceptions.
     */
    private fun tryLogin(
        urlStr: String,
        jsonBody: String,
        allowSelfSigned: Boolean,
    ): String? =
        runCatching {
            val conn = openConn(urlStr, "POST", allowSelfSigned)
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Both spellings are looked up because the map's key case follows what the server
            // sent.
            val cookies = conn.headerFields["Set-Cookie"] ?: conn.headerFields["set-cookie"]
            conn.disconnect()
            if (code !in 200..299 || cookies.isNullOrEmpty()) return@runCatching null
            // Only the name=value part of each cookie is kept, e.g. "TOKEN=abc; Path=/" becomes
            // "TOKEN=abc", and several cookies are joined with "; ".
            cookies.joinToString("; ") { it.substringBefore(";") }
        }.getOrNull()

    private fun getAuthedJson(
        urlStr: String,
        cookie: String,
        allowSelfSigned: Boolean,
    ): String {
        val conn = openConn(urlStr, "GET", allowSelfSigned)
        conn.setRequestProperty("Cookie", cookie)
        conn.setRequestProperty("Accept", "application/json")
        try {
            val code = conn.responseCode
            // On an error status the body still comes from errorStream, which may be null and then
            // leaves the buffer empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val bos = ByteArrayOutputStream()
            stream?.use { ins ->
                val buf = ByteArray(4096)
                var total = 0
                while (true) {
                    val n = ins.read(buf)
                    // read returns -1 at end of stream, which ends the loop.
                    if (n <= 0) break
                    total += n
                    if (total > MAX_BYTES) error("Phản hồi vượt 256 KB")
                    bos.write(buf, 0, n)
                }
            }
            // The status is checked only after the body is drained, so an oversized error body
            // reports the size error instead.
            if (code !in 200..299) error("UniFi HTTP $code")
            return bos.toString("UTF-8")
        } finally {
            // Runs on success and on every throw above, so the connection is released in all
            // cases.
            conn.disconnect()
        }
    }

    private fun openConn(
        urlStr: String,
        method: String,
        allowSelfSigned: Boolean,
    ): HttpURLConnection {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Redirects are not followed, so a 3xx reply surfaces as a non-2xx code to the callers.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 8000
        conn.readTimeout = 12_000
        conn.setRequestProperty("User-Agent", "NetSentinelOS/1.2")
        // Plain http URLs ignore the flag; with https and the flag set, the host name check is
        // also replaced to accept any name.
        if (conn is HttpsURLConnection && allowSelfSigned) {
            // Accepts any certificate; only used when self-signed LAN controllers are allowed.
            val tm =
                object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}

                    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}

                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                }
            val trustAll = arrayOf<TrustManager>(tm)
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, trustAll, SecureRandom())
            conn.sslSocketFactory = ctx.socketFactory
            conn.setHostnameVerifier { _, _ -> true }
        }
        return conn
    }
}
