package com.pririnix.sentinel.engine.wan

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress

// ==========================
//   Traceroute
// ==========================
internal suspend fun runTraceroute(
    host: String,
    maxHops: Int,
    onHop: (WanMonitorEngine.TracerouteHop) -> Unit
): List<WanMonitorEngine.TracerouteHop> {
    // Resolve once so every TTL probes the same address and `resp == ip` can detect arrival.
    val ip = runCatching { InetAddress.getByName(host).hostAddress }.getOrNull() ?: host
    val out = mutableListOf<WanMonitorEngine.TracerouteHop>()
    for (ttl in 1..maxHops) {
        val t0 = System.nanoTime()
        var resp = "*"; var rtt = -1L; var reached = false
        try {
            val p = ProcessBuilder("/system/bin/ping", "-c", "1", "-t", ttl.toString(), "-W", "1", ip)
                .redirectErrorStream(true).start()
            val output = BufferedReader(InputStreamReader(p.inputStream)).readText()
            p.waitFor()
            val elapsed = ((System.nanoTime() - t0) / 1_000_000).coerceAtLeast(1)
            val from = Regex("From\\s+([0-9.]+)", RegexOption.IGNORE_CASE).find(output)
                ?: Regex("from\\s+([0-9.]+):", RegexOption.IGNORE_CASE).find(output)
                ?: Regex("\\(([0-9.]+)\\)").find(output.lines().drop(1).joinToString("\n"))
            if (from != null) {
                resp = from.groupValues[1]
                rtt = Regex("time=([0-9.]+)\\s*ms").find(output)?.groupValues?.get(1)?.toDoubleOrNull()?.toLong()?.coerceAtLeast(1) ?: elapsed
            }
            // "bytes from" appears only in an echo reply, meaning the destination itself answered.
            reached = output.contains("bytes from", true) || resp == ip
            // The destination answered: fill in its address and the measured time if no hop reply gave them
            if (reached) {
                if (resp == "*") resp = ip
                if (rtt < 0) rtt = elapsed
            }
        } catch (_: Exception) {
            // A probe that fails to run is recorded as a silent hop ("*", -1).
            rtt = -1L; reached = false
        }
        val hop = WanMonitorEngine.TracerouteHop(ttl, resp, rtt, reached)
        out += hop; onHop(hop)
        // Stop at the first hop that reaches the target; a hop is reported even when it is silent.
        if (reached || ttl == maxHops) break
    }
    return out
}
