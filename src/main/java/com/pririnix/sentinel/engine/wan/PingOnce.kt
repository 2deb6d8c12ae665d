package com.pririnix.sentinel.engine.wan

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress

internal suspend fun pingOnce(timeoutSec: Int, host: String): Long {
    try {
        val p = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", timeoutSec.toString(), host)
            .redirectErrorStream(true).start()
        val out = BufferedReader(InputStreamReader(p.inputStream)).readText()
        val code = p.waitFor()
        if (code == 0) {
            // A sub-millisecond reply such as "time=0.4 ms" truncates to 0, so it is raised to 1;
            // a success with no parsable time also reports 1.
            return Regex("time=([0-9.]+)\\s*ms").find(out)?.groupValues?.get(1)?.toDoubleOrNull()?.toLong()?.coerceAtLeast(1) ?: 1L
        }
    } catch (_: Exception) {}
    // Fallback: TCP connect RTT (works when ICMP is blocked)
    val t0 = System.nanoTime()
    val ok = runCatching {
        java.net.Socket().use { s -> s.connect(InetSocketAddress(host, 443), timeoutSec * 1000) }
    }.isSuccess || runCatching { InetAddress.getByName(host).isReachable(timeoutSec * 1000) }.getOrDefault(false)
    // -1 means unreachable; the time covers the TCP attempt plus any isReachable probe.
    return if (ok) ((System.nanoTime() - t0) / 1_000_000).coerceAtLeast(1) else -1L
}
