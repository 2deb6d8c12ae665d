/*
 * Runs one shell command over an SSH password login and returns its output as a Result.
 * executeCommand works on the IO dispatcher: it wraps JSch's host key repository so a host's first
 * key is accepted and stored, connects, runs the command in an exec channel, and polls until the
 * channel closes. It then joins stdout and stderr into one string. presets holds ready command
 * strings per vendor for callers to pass as command, and the channel and session are disconnected
 * in finally.
 */
package com.pririnix.sentinel.engine.mgmt

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties

/**
 * Trình quản lý kết nối SSH qua JSch.
 * Cung cấp giao diện thực thi lệnh từ xa.
 */
object SshClientManager {

    /**
     * known_hosts of the hosts connected to: the first key a host shows is kept (the app sets a file in
     * noBackupFilesDir; without one, only for the call), and a host that later shows another key is refused.
     */
    var knownHostsFile: File? = null

    data class SshPreset(
        val vendor: String,
        val label: String,
        val command: String
    )

    val presets = listOf(
        SshPreset("MikroTik", "System Resource & Interfaces", "/system resource print; /interface print terse"),
        SshPreset("MikroTik", "DHCP Leases & ARP Table", "/ip dhcp-server lease print terse; /ip arp print terse"),
        SshPreset("MikroTik", "Export Full Config", "/export terse"),
        SshPreset("Cisco IOS", "Show IP Interface & ARP", "show ip interface brief"),
        SshPreset("OpenWrt", "Status, ARP & Firewall", "uname -a; ip neigh; uci show network"),
        SshPreset("Linux / Server", "Ports, Connections & Load", "uptime; ss -tulpn; ip -br addr"),
        SshPreset("Linux / Server", "Firewall Rules (iptables)", "iptables -L -n -v --line-numbers || nft list ruleset"),
        SshPreset("Linux / Server", "Disk, Memory & Top Procs", "free -h; df -h; ps aux --sort=-%cpu | head -n 12")
    )

    suspend fun executeCommand(
        host: String,
        port: Int = 22,
        username: String,
        password: String,
        command: String,
        timeoutMs: Int = 10_000
    ): Result<String> = withContext(Dispatchers.IO) {
        var session: Session? = null
        var channel: ChannelExec? = null
        try {
            val jsch = JSch()
            // createNewFile makes sure the file exists before setKnownHosts reads it, and leaves
            // an existing file untouched.
            knownHostsFile?.let { it.createNewFile(); jsch.setKnownHosts(it.path) }
            val known = jsch.hostKeyRepository
            // Delegation keeps every other repository call as it is; only check changes.
            jsch.hostKeyRepository = object : HostKeyRepository by known {
                override fun check(host: String, key: ByteArray) = known.check(host, key).let {
                    // NOT_INCLUDED means the host is unseen, so its key is added and OK returned;
                    // any other result, such as CHANGED, passes through unchanged and the
                    // connection is refused.
                    if (it != HostKeyRepository.NOT_INCLUDED) it else HostKeyRepository.OK.also { known.add(HostKey(host, key), null) }
                }
            }
            session = jsch.getSession(username, host, port).apply {
                setPassword(password)
                val config = Properties().apply {
                    // With "yes", JSch rejects any key that check does not report as OK, so first
                    // contact only succeeds because of the override above.
                    put("StrictHostKeyChecking", "yes")
                    put("PreferredAuthentications", "password,keyboard-interactive,publickey")
                }
                setConfig(config)
            }
            session.connect(timeoutMs)

            channel = session.openChannel("exec") as ChannelExec
            channel.setCommand(command)

            val outStream = ByteArrayOutputStream()
            val errStream = ByteArrayOutputStream()
            channel.setOutputStream(outStream)
            channel.setErrStream(errStream)

            // timeoutMs bounds opening the channel here and the session connect above, but not the
            // command's run time.
            channel.connect(timeoutMs)

            // Chờ kênh đóng, tối đa 15 giây
            val startTime = System.currentTimeMillis()
            // The wait limit is a fixed 15,000 ms whatever timeoutMs is; a command that ends in
            // 200 ms leaves the loop after about three 80 ms sleeps.
            while (!channel.isClosed && System.currentTimeMillis() - startTime < 15_000) {
                Thread.sleep(80)
            }
            // error throws IllegalStateException, which the catch below turns into Result.failure.
            if (!channel.isClosed) error("Lệnh SSH chưa xong sau 15 giây")

            val outResult = outStream.toString("UTF-8")
            val errResult = errStream.toString("UTF-8")
            val combined = StringBuilder()
            if (outResult.isNotBlank()) {
                combined.append(outResult.trimEnd())
            }
            if (errResult.isNotBlank()) {
                // The separator appears only when both streams have text, so stdout "ok\n" and
                // stderr "warn" give "ok\n--- STDERR ---\nwarn".
                if (combined.isNotEmpty()) combined.append("\n--- STDERR ---\n")
                combined.append(errResult.trimEnd())
            }

            if (combined.isEmpty()) {
                // The exit status is read only when both streams are blank, after the loop has
                // seen the channel closed.
                val status = channel.exitStatus
                combined.append("(Lệnh đã thực thi, mã thoát = $status)")
            }
            Result.success(combined.toString())
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Each disconnect has its own try, so a failure on the channel still lets the session
            // close.
            try {
                channel?.disconnect()
            } catch (_: Throwable) {
            }
            try {
                session?.disconnect()
            } catch (_: Throwable) {
            }
        }
    }
}
