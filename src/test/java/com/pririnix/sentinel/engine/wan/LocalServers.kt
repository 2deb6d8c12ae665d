package com.pririnix.sentinel.engine.wan

import java.io.File
import java.net.BindException
import java.net.DatagramSocket
import java.net.InetAddress

/** Debian's dnsmasq on 127.0.0.1:<free port>, answering only from [records] (dnsmasq options). */
class Dnsmasq(vararg records: String) : AutoCloseable {
    val port = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private val process = ProcessBuilder(
        listOf("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
            "--listen-address=127.0.0.1", "--bind-interfaces", "--port=$port", "--user=root",
            "--pid-file=" + File.createTempFile("dnsmasq", ".pid").also { it.deleteOnExit() }.path) + records
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        // Bound once the port can no longer be taken.
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close() }.exceptionOrNull() !is BindException) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "dnsmasq did not start" }
            Thread.sleep(50)
        }
    }

    override fun close() { process.destroy(); process.waitFor() }
}

fun ipRoute(vararg args: String) = ProcessBuilder(listOf("ip", "route") + args).redirectErrorStream(true).start().waitFor()

/** An address that the kernel refuses to route (an "unreachable" route), so probes fail without leaving the host. */
inline fun <T> withUnreachableAddress(block: (String) -> T): T {
    val ip = "198.51.100.7"
    check(ipRoute("replace", "unreachable", "$ip/32") == 0 && ipRoute("get", ip) != 0) { "cannot add the unreachable route (needs root)" }
    try { return block(ip) } finally { ipRoute("del", "unreachable", "$ip/32") }
}
