/*
 * Talks to a remote control-plane server over HTTPS: it checks that the server is reachable,
 * uploads a trimmed JSON snapshot of the local network state, and downloads a list of blocking
 * rules. Each public suspend call validates the base URL first, builds an endpoint path under the
 * normalized base, and then calls executeRequest on the IO dispatcher. It reports the outcome as a
 * VpsCallResult rather than throwing, and network errors, size overruns and parse errors all turn
 * into ok = false. The object holds no mutable state, so calls can run in any order.
 */
package com.pririnix.sentinel.engine.vps

import com.pririnix.sentinel.data.SecurityConfigValidator
import com.pririnix.sentinel.model.AiSuggestedRule
import com.pririnix.sentinel.model.CorrelationReport
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.RuleType
import com.pririnix.sentinel.model.SecurityAlert
import com.pririnix.sentinel.model.VpsSyncConfig
import com.pririnix.sentinel.model.WanTelemetry
import com.pririnix.sentinel.model.WifiScanSnapshot
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Client đồng bộ Control Plane trên VPS.
 * - Bắt buộc HTTPS qua SecurityConfigValidator.
 * - Policy chỉ nhận whitelist type từ backend.
 */

object VpsSyncClient {

    /**
     * Connect and read limits in milliseconds, applied to every request in executeRequest.
     */
    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 15_000
    /**
     * Upper bound on the response body that executeRequest will read, which is 262,144 bytes.
     */
    private const val MAX_RESPONSE_BYTES = 256 * 1024

    /**
     * Outcome of one call: a human-readable message, the round-trip time in milliseconds (0 when
     * no request completed), and the rules that only pullFirewallPolicy fills in.
     */
    data class VpsCallResult(
        val ok: Boolean,
        val message: String,
        val latencyMs: Long = 0L,
        val pulledRules: List<AiSuggestedRule> = emptyList(),
    )

    /**
     * Does not require a token, so it can probe a server before one is entered; a blank token
     * simply sends no Authorization header.
     */
    suspend fun testHealth(config: VpsSyncConfig): VpsCallResult = withContext(Dispatchers.IO) {
        val urlCheck = SecurityConfigValidator.validateHttpsUrl(config.baseUrl, "URL VPS Sync")
        /**
         * An invalid or non-HTTPS URL returns the validator's error without opening any
         * connection.
         */
        if (!urlCheck.ok) return@withContext VpsCallResult(false, urlCheck.error)
        val normalized = SecurityConfigValidator.normalizeBaseUrl(config.baseUrl)
        val url = "$normalized/api/v1/sentinel/health"
        val start = System.nanoTime()
        try {
            val (code, body) = executeRequest(url, "GET", config.apiToken, null)
            // Whole milliseconds, truncated; for example, 42,700,000 ns becomes 42 ms.
            val latency = (System.nanoTime() - start) / 1_000_000
            when {
                code in 200..299 -> VpsCallResult(
                    ok = true,
                    message = "VPS $normalized sẵn sàng (HTTP $code • ${latency}ms)",
                    latencyMs = latency,
                )
                // A 404 is reported separately because it shows the host answered but the health
                // endpoint is not deployed there.
                code == 404 -> VpsCallResult(
                    ok = false,
                    message = "Đã nối tới $normalized (${latency}ms) nhưng chưa triển khai endpoint /api/v1/sentinel/health (HTTP 404). Hãy deploy gói vps-server/ lên VPS.",
                    latencyMs = latency,
                )
                else -> VpsCallResult(false, "VPS trả HTTP $code (${body.take(120)})", latency)
            }
        } catch (e: Exception) {
            // Any exception, including the response-size limit in executeRequest, ends here with
            // latency 0.
            VpsCallResult(false, "Không kết nối được VPS $normalized: ${e.message}", 0)
        }
    }

    /**
     * Unlike testHealth, this requires a non-blank token, and it checks that before building the
     * payload.
     */
    suspend fun pushRedactedTelemetry(
        config: VpsSyncConfig,
        siteName: String,
        localNet: LocalNetworkSnapshot,
        wan: WanTelemetry,
        correlation: CorrelationReport,
        devices: List<NetworkDevice>,
        alerts: List<SecurityAlert>,
        wifiScan: WifiScanSnapshot,
    ): VpsCallResult = withContext(Dispatchers.IO) {
        val urlCheck = SecurityConfigValidator.validateHttpsUrl(config.baseUrl, "URL VPS Sync")
        if (!urlCheck.ok) return@withContext VpsCallResult(false, urlCheck.error)
        if (config.apiToken.isBlank()) return@withContext VpsCallResult(false, "Chưa nhập VPS Sync Token")
        val normalized = SecurityConfigValidator.normalizeBaseUrl(config.baseUrl)
        val url = "$normalized/api/v1/sentinel/snapshots"
        // The JSON is built before the timer starts, so the reported latency covers only the HTTP
        // exchange.
        val payload = buildRedactedTelemetryJson(
            agentName = config.agentName,
            siteName = siteName,
            localNet = localNet,
            wan = wan,
            correlation = correlation,
            devices = devices,
            alerts = alerts,
            wifiScan = wifiScan,
        )
        val start = System.nanoTime()
        try {
            val (code, body) = executeRequest(url, "POST", config.apiToken, payload)
            val latency = (System.nanoTime() - start) / 1_000_000
            if (code in 200..299) {
                VpsCallResult(
                    ok = true,
                    message = "Đã đồng bộ snapshot lên $normalized (${latency}ms • ${devices.size} thiết bị, ${alerts.size} cảnh báo)",
                    latencyMs = latency,
                )
            } else {
                // Only the first 140 characters of the server's error body go into the message.
                VpsCallResult(false, "Đồng bộ thất bại HTTP $code: ${body.take(140)}", latency)
            }
        } catch (e: Exception) {
            // Latency is left at its default of 0 because the request did not complete.
            VpsCallResult(false, "Lỗi gửi dữ liệu tới $normalized: ${e.message}")
        }
    }

    /**
     * Fetches the rule list; the rules are only returned, and applying them is left to the caller.
     */
    suspend fun pullFirewallPolicy(config: VpsSyncConfig): VpsCallResult = withContext(Dispatchers.IO) {
        val urlCheck = SecurityConfigValidator.validateHttpsUrl(config.baseUrl, "URL VPS Sync")
        if (!urlCheck.ok) return@withContext VpsCallResult(false, urlCheck.error)
        if (config.apiToken.isBlank()) return@withContext VpsCallResult(false, "Chưa nhập VPS Sync Token")
        val normalized = SecurityConfigValidator.normalizeBaseUrl(config.baseUrl)
        val url = "$normalized/api/v1/sentinel/policy"
        val start = System.nanoTime()
        try {
            val (code, body) = executeRequest(url, "GET", config.apiToken, null)
            val latency = (System.nanoTime() - start) / 1_000_000
            // A non-2xx reply returns before parsing, so error bodies are never treated as policy.
            if (code !in 200..299) {
                return@withContext VpsCallResult(false, "Không tải được chính sách tường lửa (HTTP $code)", latency)
            }
            // Malformed JSON or a non-object array element throws from parsePolicyRules and is
            // caught below, so the whole pull fails rather than returning partial rules.
            val rules = parsePolicyRules(body)
            VpsCallResult(
                ok = true,
                message = "Đã tải ${rules.size} luật bảo mật từ VPS (${latency}ms)",
                latencyMs = latency,
                pulledRules = rules,
            )
        } catch (e: Exception) {
            VpsCallResult(false, "Lỗi kéo chính sách từ VPS: ${e.message}")
        }
    }

    /**
     * Builds the upload body as a compact JSON string. Lists are capped at 150 devices, 30
     * findings and 50 alerts, taking the first entries in the order given. Wi-Fi data is reduced
     * to an access-point count and two recommended channels.
     */
    fun buildRedactedTelemetryJson(
        agentName: String,
        siteName: String,
        localNet: LocalNetworkSnapshot,
        wan: WanTelemetry,
        correlation: CorrelationReport,
        devices: List<NetworkDevice>,
        alerts: List<SecurityAlert>,
        wifiScan: WifiScanSnapshot,
    ): String = buildJsonObject {
        // Fixed schema tag sent with every snapshot.
        put("schema", "netsentinel-v1.2")
        put("timestampMs", System.currentTimeMillis())
        // Blank agent and site names are replaced with fixed defaults, so these fields are never
        // empty strings.
        put("agentName", agentName.ifBlank { "Android-SOC-Admin" })
        put("siteName", siteName.ifBlank { "Default Site" })
        put("healthScore", correlation.healthScore)
        put("threatLevel", correlation.threatLevelLabel)
        putJsonObject("lan") {
            put("transport", localNet.transportType)
            put("localIp", localNet.localIp)
            put("subnetCidr", localNet.subnetCidr)
            put("gatewayIp", localNet.gatewayIp)
            put("gatewayMac", localNet.gatewayMac)
            put("ssid", localNet.wifiSsid)
        }
        putJsonObject("wan") {
            put("publicIp", wan.publicIp)
            put("isp", wan.isp)
            put("asn", wan.asn)
            put("dnsIntegrityOk", wan.dnsIntegrityOk)
            put("downloadMbps", wan.downloadMbps)
            put("uploadMbps", wan.uploadMbps)
        }
        // Only the number of scanned access points is sent, not their details.
        put("wifiApCount", wifiScan.accessPoints.size)
        put("recommended24Ch", wifiScan.recommended24Channel)
        put("recommended5Ch", wifiScan.recommended5Channel)
        putJsonArray("devices") {
            // With 200 devices, only the first 150 are serialized.
            devices.take(150).forEach { device ->
                addJsonObject {
                    put("ip", device.ip)
                    put("mac", device.mac)
                    put("name", device.displayName)
                    put("vendor", device.vendor)
                    put("category", device.category.name)
                    put("online", device.isOnline)
                    put("trusted", device.isTrusted)
                    put("risk", device.riskLevel.name)
                    // Ports are flattened into one string; for example, ports 22/ssh and 80/http
                    // become "22/ssh,80/http".
                    put("openPorts", device.openPorts.joinToString(",") { "${it.port}/${it.service}" })
                }
            }
        }
        putJsonArray("correlatedFindings") {
            correlation.findings.take(30).forEach { f ->
                addJsonObject {
                    put("severity", f.severity.name)
                    put("title", f.title)
                    put("detail", f.detail)
                }
            }
        }
        putJsonArray("alerts") {
            alerts.take(50).forEach { al ->
                addJsonObject {
                    put("timestampMs", al.timestampMs)
                    put("severity", al.severity.name)
                    put("category", al.category.name)
                    put("title", al.title)
                    put("detail", al.detail)
                    put("sourceIp", al.sourceIp)
                }
            }
        }
    }.toString()

    /**
     * Converts a policy body into rules and silently skips any entry it cannot use. A body without
     * a "rules" array yields an empty list.
     */
    fun parsePolicyRules(jsonBody: String): List<AiSuggestedRule> {
        val root = Json.parseToJsonElement(jsonBody).jsonObject
        val rulesArray = root["rules"]?.jsonArray ?: return emptyList()
        return rulesArray.mapNotNull { el ->
            val obj = el.jsonObject
            // The type is upper-cased before matching, so "cidr" matches like "CIDR"; an entry
            // with no type is dropped.
            val rawType = obj["type"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: return@mapNotNull null
            val value = obj["value"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val reason = obj["reason"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            // Entries whose value is missing or only whitespace are dropped.
            if (value.isBlank()) return@mapNotNull null
            // Only these aliases are accepted; for example, "ip" and "cidr" both become BLOCK_IP,
            // while an unknown type such as "url" drops the entry.
            val ruleType = when (rawType) {
                "DOMAIN", "BLOCK_DOMAIN" -> RuleType.BLOCK_DOMAIN
                "IP", "CIDR", "BLOCK_IP" -> RuleType.BLOCK_IP
                "PORT", "BLOCK_PORT" -> RuleType.BLOCK_PORT
                else -> return@mapNotNull null
            }
            // A blank or missing reason is replaced with a fixed default text.
            AiSuggestedRule(
                type = ruleType,
                value = value,
                reason = reason.ifBlank { "Chính sách từ VPS sentinel-vps.example" },
            )
        }
    }

    /**
     * Sends one request and returns the status code and the body text. The body comes from the
     * error stream for non-2xx codes. Exceptions propagate to the callers, which turn them into
     * failed results.
     */
    private fun executeRequest(
        urlStr: String,
        method: String,
        token: String,
        body: String?,
    ): Pair<Int, String> {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = method
            // Redirects are not followed, so a 3xx comes back as its own code instead of reaching
            // another host.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "NetSentinelOS/1.2")
            // The token is trimmed, so surrounding whitespace never reaches the header.
            if (token.isNotBlank()) {
                conn.setRequestProperty("Authorization", "Bearer ${token.trim()}")
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            if (body != null) {
                // The body is written as UTF-8, matching the declared charset.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // For error codes the body is read from the error stream, which can be null; in that
            // case the body text is "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { inp ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                var bytesRead = 0
                var n: Int
                // Reads in 4 KB chunks until the stream reports no more data.
                while (inp.read(chunk).also { n = it } > 0) {
                    bytesRead += n
                    // The total is checked before the chunk is buffered. Exactly 262,144 bytes is
                    // accepted, but one byte more throws, and the caller turns that into a failed
                    // result.
                    if (bytesRead > MAX_RESPONSE_BYTES) throw IllegalStateException("Phản hồi VPS vượt 256 KB")
                    buffer.write(chunk, 0, n)
                }
                buffer.toString(Charsets.UTF_8.name())
            } ?: ""
            code to text
        } finally {
            // Runs on both success and exception, so the connection is always released.
            conn.disconnect()
        }
    }
}
