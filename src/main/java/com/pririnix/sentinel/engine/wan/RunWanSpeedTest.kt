package com.pririnix.sentinel.engine.wan

import java.net.HttpURLConnection
import java.net.URL

// ==========================
//   WAN Speed Test (Cloudflare)
// ==========================
internal suspend fun runWanSpeedTest(onProgress: (String) -> Unit): Pair<Double, Double> {
    // Download
    onProgress("Đang đo tốc độ tải xuống WAN (5 MB)..."); var down = 0.0
    try {
        val conn = (URL(System.getProperty("netsentinel.speedtest.baseUrl", "https://speed.cloudflare.com") + "/__down?bytes=5000000").openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 15_000; setRequestProperty("User-Agent", "NetSentinelOS/1.0")
        }
        val t0 = System.nanoTime(); var total = 0L
        conn.inputStream.use { inp ->
            val buf = ByteArray(16_384)
            while (true) { val r = inp.read(buf); if (r <= 0) break; total += r }
        }
        // The 0.05 s floor avoids division by zero and caps the result, e.g. 5 MB yields at most
        // 800 Mbps.
        val sec = ((System.nanoTime() - t0) / 1e9).coerceAtLeast(0.05)
        // Bits per second in megabits: 5,000,000 bytes in 2 s gives 40,000,000 / 2e6 = 20 Mbps.
        conn.disconnect(); down = (total * 8.0) / (sec * 1e6)
    } catch (_: Exception) {}
    // Upload
    onProgress("Đang đo tốc độ tải lên WAN (1 MB)..."); var up = 0.0
    try {
        val size = 1_000_000; val payload = ByteArray(size) { 0x41 }
        val conn = (URL(System.getProperty("netsentinel.speedtest.baseUrl", "https://speed.cloudflare.com") + "/__up").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 6000; readTimeout = 15_000
            setFixedLengthStreamingMode(size); setRequestProperty("Content-Type", "application/octet-stream")
        }
        // Reading responseCode waits for the server, so the timing covers the whole upload.
        val t0 = System.nanoTime(); conn.outputStream.use { it.write(payload) }; conn.responseCode
        val sec = ((System.nanoTime() - t0) / 1e9).coerceAtLeast(0.05)
        conn.disconnect(); up = (size * 8.0) / (sec * 1e6)
    } catch (_: Exception) {}
    onProgress("Hoàn tất đo tốc độ WAN")
    // A phase that throws reports 0.0.
    return down to up
}
