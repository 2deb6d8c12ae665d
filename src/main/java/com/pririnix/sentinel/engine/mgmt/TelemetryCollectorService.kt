/*
 * Runs a foreground service that listens on two UDP ports, one for syslog text and one for NetFlow
 * v5 datagrams, and records each message or flow as a PacketRecord in the app repository. It also
 * raises alerts for security-flagged syslog lines and large outbound flows. A start intent sets
 * the running flag, promotes the service to the foreground and hands both blocking receive loops
 * to a two-thread pool. Each loop publishes its socket in a volatile field so that stopCollector,
 * on another thread, can close it and unblock receive. The running flag then tells each loop
 * whether the resulting exception is a normal stop or a failure.
 */
package com.pririnix.sentinel.engine.mgmt

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.engine.dpi.PacketCodec
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.PacketAction
import com.pririnix.sentinel.model.PacketProtocol
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.TrafficDirection
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets

class TelemetryCollectorService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Volatile because each socket is assigned on a pool thread but closed from whichever thread
     * calls stopCollector.
     */
    @Volatile private var syslogSocket: DatagramSocket? = null
    @Volatile private var netflowSocket: DatagramSocket? = null
    /**
     * Guards against a double start, keeps both loops alive while true, and decides in each catch
     * whether an exception is a failure.
     */
    private val running = AtomicBoolean(false)
    private var pool: ExecutorService? = null

    /**
     * Both counters are shared by both loops, so each loop's status line can show the other loop's
     * running total.
     */
    private val syslogCount = AtomicLong(0)
    private val netflowCount = AtomicLong(0)

    /**
     * Any intent other than ACTION_STOP starts the collector, including the null intent the system
     * delivers when it recreates a START_STICKY service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopCollector()
                stopSelf()
                return START_NOT_STICKY
            }
            else -> startCollector()
        }
        return START_STICKY
    }

    private fun startCollector() {
        // getAndSet lets only the first start continue, so repeated start intents do not open
        // sockets twice.
        if (running.getAndSet(true)) return
        val repo = SentinelApplication.instance.repository
        // On API 34 and above, the special-use foreground type is passed; older releases get 0.
        val fgType = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), fgType)

        // Uses one thread per loop, because each loop blocks in receive and would otherwise starve
        // the other.
        pool = Executors.newFixedThreadPool(2)
        repo.setCollectorRunning(true, "Đang lắng nghe Syslog UDP:$SYSLOG_PORT • NetFlow v5 UDP:$NETFLOW_PORT")
        pool?.execute { syslogLoop() }
        pool?.execute { netflowLoop() }
    }

    private fun syslogLoop() {
        val repo = SentinelApplication.instance.repository
        // A bind failure (for example, the port is already in use) also lands in the catch, which
        // then stops the collector and shows why, so a later start intent can retry.
        try {
            val sock = DatagramSocket(SYSLOG_PORT)
            syslogSocket = sock
            // A datagram longer than 4096 bytes is cut to the buffer size. The buffer is reused,
            // but the String below copies it before the next receive.
            val buf = ByteArray(4096)
            while (running.get() && !sock.isClosed) {
                val dp = DatagramPacket(buf, buf.size)
                sock.receive(dp)
                val srcIp = dp.address.hostAddress ?: ""
                val raw = String(dp.data, 0, dp.length, Charsets.UTF_8)
                val parsed = TelemetryParsers.parseSyslog(raw)
                val cnt = syslogCount.incrementAndGet()

                // Syslog severity 0 to 2 always gives CRITICAL risk. For example, severity 5 gives
                // HIGH only if flagged as a security alert and SAFE otherwise. Action is FLAGGED
                // only for alerts, so a severity 1 non-alert line is CRITICAL but ALLOWED.
                repo.recordPacket(
                    PacketRecord(
                        id = repo.nextPacketId(),
                        protocol = PacketProtocol.SYSLOG,
                        direction = TrafficDirection.LAN_INTERNAL,
                        srcIp = srcIp,
                        srcPort = dp.port,
                        dstIp = "COLLECTOR",
                        dstPort = SYSLOG_PORT,
                        sizeBytes = dp.length,
                        l7Summary = parsed.message.take(180),
                        action = if (parsed.isSecurityAlert) PacketAction.FLAGGED else PacketAction.ALLOWED,
                        risk = if (parsed.severity <= 2) RiskLevel.CRITICAL else if (parsed.isSecurityAlert) RiskLevel.HIGH else RiskLevel.SAFE,
                        threatReason = parsed.alertHint,
                        sourceEngine = "SYSLOG"
                    )
                )

                if (parsed.isSecurityAlert) {
                    repo.addAlert(
                        severity = if (parsed.severity <= 2) AlertSeverity.CRITICAL else AlertSeverity.HIGH,
                        category = AlertCategory.SYSLOG_SECURITY,
                        title = parsed.alertHint,
                        detail = "Nguồn $srcIp: ${parsed.message.take(220)}",
                        sourceIp = srcIp
                    )
                }
                // The status text is refreshed after every syslog message, whereas NetFlow
                // refreshes only every fifth flow.
                repo.setCollectorRunning(true, "Syslog:$SYSLOG_PORT ($cnt) • NetFlow:$NETFLOW_PORT (${netflowCount.get()})")
            }
            // Reached only when the loop condition fails without an exception, for example after
            // running becomes false.
            sock.close()
        } catch (e: Exception) {
            // loop ends when the socket is closed at stop; any other failure stops the collector
            if (running.get()) { stopCollector(); repo.setCollectorRunning(false, "Lỗi Syslog UDP:$SYSLOG_PORT: ${e.message}") }
        }
    }

    private fun netflowLoop() {
        val repo = SentinelApplication.instance.repository
        try {
            val sock = DatagramSocket(NETFLOW_PORT)
            netflowSocket = sock
            val buf = ByteArray(8192)
            while (running.get() && !sock.isClosed) {
                val dp = DatagramPacket(buf, buf.size)
                sock.receive(dp)
                // A single datagram can hold several flow records, and each becomes its own
                // PacketRecord and counter step.
                val flows = TelemetryParsers.parseNetFlowV5(dp.data, dp.length)
                for (flow in flows) {
                    val cnt = netflowCount.incrementAndGet()
                    // Direction depends only on the destination: a private or LAN destination
                    // counts as internal, and anything else counts as outbound.
                    val isInbound = PacketCodec.isPrivateOrLanIp(flow.dstIp)
                    // The threshold is 10485760 bytes. A 12000000-byte flow to a public address is
                    // flagged, and the MB figure below shows 11 because of integer division.
                    val suspicious = !isInbound && flow.bytes >= 10 * 1024 * 1024 // 10 MB or more outbound

                    // Protocol numbers other than TCP, UDP and ICMP keep the generic NETFLOW
                    // label.
                    val proto = when (flow.protocol) {
                        PacketCodec.PROTO_TCP -> PacketProtocol.TCP
                        PacketCodec.PROTO_UDP -> PacketProtocol.UDP
                        PacketCodec.PROTO_ICMP -> PacketProtocol.ICMP
                        else -> PacketProtocol.NETFLOW
                    }

                    repo.recordPacket(
                        PacketRecord(
                            id = repo.nextPacketId(),
                            protocol = proto,
                            direction = if (isInbound) TrafficDirection.LAN_INTERNAL else TrafficDirection.OUTBOUND,
                            srcIp = flow.srcIp,
                            srcPort = flow.srcPort,
                            dstIp = flow.dstIp,
                            dstPort = flow.dstPort,
                            sizeBytes = flow.bytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                            l7Summary = "NetFlow v5: ${flow.packets} pkts / ${flow.bytes} bytes",
                            action = if (suspicious) PacketAction.FLAGGED else PacketAction.ALLOWED,
                            risk = if (suspicious) RiskLevel.HIGH else RiskLevel.SAFE,
                            threatReason = if (suspicious) "Lưu lượng LAN->WAN lớn qua NetFlow (${flow.bytes / 1024 / 1024} MB)" else "",
                            sourceEngine = "NETFLOW-v5"
                        )
                    )

                    if (suspicious) {
                        repo.addAlert(
                            severity = AlertSeverity.HIGH,
                            category = AlertCategory.EXFILTRATION_DLP,
                            title = "NetFlow phát hiện đẩy dữ liệu lớn ra WAN",
                            detail = "${flow.srcIp}:${flow.srcPort} -> ${flow.dstIp}:${flow.dstPort} (${flow.bytes / 1024 / 1024} MB)",
                            sourceIp = flow.srcIp,
                            targetIp = flow.dstIp
                        )
                    }

                    // The counter is global across datagrams, so updates happen at totals 5, 10,
                    // 15 and so on, whichever datagram they fall in.
                    if (cnt % 5L == 0L) {
                        repo.setCollectorRunning(true, "Syslog:$SYSLOG_PORT (${syslogCount.get()}) • NetFlow:$NETFLOW_PORT ($cnt)")
                    }
                }
            }
            sock.close()
        } catch (e: Exception) {
            // loop ends when the socket is closed at stop; any other failure stops the collector
            if (running.get()) { stopCollector(); repo.setCollectorRunning(false, "Lỗi NetFlow UDP:$NETFLOW_PORT: ${e.message}") }
        }
    }

    /**
     * Can run several times: from ACTION_STOP, from onDestroy, and from a failing loop's catch.
     * Clearing running first makes the exceptions caused by closing the sockets look like a normal
     * stop.
     */
    private fun stopCollector() {
        running.set(false)
        runCatching { syslogSocket?.close() }
        runCatching { netflowSocket?.close() }
        // shutdownNow interrupts the pool threads, but a loop blocked in receive is freed by the
        // socket close above.
        pool?.shutdownNow()
        pool = null
        SentinelApplication.instance.repository.setCollectorRunning(false, "Syslog UDP:$SYSLOG_PORT • NetFlow UDP:$NETFLOW_PORT (Tắt)")
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun buildNotification(): Notification {
        // Tapping the ongoing notification opens MainActivity. The immutable flag keeps the
        // wrapped intent from being altered by the receiver.
        val piMain = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, "netsentinel_shield")
            .setContentTitle("NetSentinel Telemetry Collector")
            .setContentText("Đang thu thập Syslog (UDP $SYSLOG_PORT) & NetFlow v5 (UDP $NETFLOW_PORT)")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .setContentIntent(piMain)
            .build()
    }

    /**
     * Releases the sockets and threads even when the system destroys the service without a stop
     * intent.
     */
    override fun onDestroy() {
        stopCollector()
        super.onDestroy()
    }

    companion object {
        /**
         * onStartCommand never compares against this value, because any action except ACTION_STOP
         * starts the collector.
         */
        const val ACTION_START = "com.pririnix.sentinel.COLLECTOR_START"
        const val ACTION_STOP = "com.pririnix.sentinel.COLLECTOR_STOP"

        private const val NOTIFICATION_ID = 4102
        /**
         * These getters re-read the system property on every access, falling back to 5140 and
         * 2055. The bound socket and each status string read it independently.
         */
        val SYSLOG_PORT: Int get() = Integer.getInteger("netsentinel.collector.syslogPort", 5140)
        val NETFLOW_PORT: Int get() = Integer.getInteger("netsentinel.collector.netflowPort", 2055)
    }
}
