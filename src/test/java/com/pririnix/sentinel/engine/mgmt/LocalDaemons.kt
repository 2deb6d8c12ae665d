/*
 * Starts sshd and snmpd as child processes on loopback for the management tests and tears them
 * down. Ports are fixed once per JVM, so a stop then start cycle reuses them while generating a
 * fresh sshd host key in the same temp directory. start returns once both answer or ten seconds
 * pass.
 */
package com.pririnix.sentinel.engine.mgmt

import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking

/**
 * Debian's openssh-server and snmpd on loopback ports for a test class: sshd takes user `sentinel` / `sentinel-test`
 * (.ci/run creates it), snmpd answers community `public`.
 */
object LocalDaemons {
    private val dir = Files.createTempDirectory("daemons").toFile()
    private val daemons = mutableListOf<Process>()
    /**
     * Each port is found by binding an ephemeral socket and closing it, and the number is handed
     * to the daemon.
     */
    val sshPort = ServerSocket(0).use { it.localPort }
    val snmpPort = DatagramSocket(0).use { it.localPort }

    private fun start(vararg cmd: String) =
        ProcessBuilder(*cmd).redirectErrorStream(true).redirectOutput(File(dir, "${File(cmd[0]).name}.log")).start().also { daemons += it }

    fun start() {
        // sshd needs its privilege-separation directory /run/sshd to exist before it will start.
        File("/run/sshd").mkdirs()
        dir.mkdirs()
        // A new ed25519 host key with an empty passphrase; each start makes a new one, so a
        // restart changes the key the server presents.
        ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$dir/host_key").start().waitFor()
        File(dir, "sshd_config").writeText("HostKey $dir/host_key\nListenAddress 127.0.0.1\nPasswordAuthentication yes\nUsePAM no\nStrictModes no\nPidFile none\n")
        start("/usr/sbin/sshd", "-D", "-e", "-f", "$dir/sshd_config", "-p", "$sshPort")
        File(dir, "snmpd.conf").writeText("rocommunity public 127.0.0.1\n")
        start("/usr/sbin/snmpd", "-f", "-Lo", "-C", "-c", "$dir/snmpd.conf", "-p", "$dir/snmpd.pid", "udp:127.0.0.1:$snmpPort")
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", sshPort).close() }.isFailure && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // Both loops share one deadline: first until the SSH port accepts a connection, then until
        // an SNMP get of sysName succeeds; if time runs out start returns anyway and the tests
        // fail on their own.
        while (runBlocking { SnmpClient.snmpGet("127.0.0.1", snmpPort, oid = "1.3.6.1.2.1.1.5.0", timeoutMs = 300) }.isFailure && System.currentTimeMillis() < deadline) Thread.sleep(100)
    }

    /**
     * Stopping deletes the directory with keys and configs; start recreates it.
     */
    fun stop() { daemons.forEach { it.destroy() }; daemons.clear(); dir.deleteRecursively() }
}
