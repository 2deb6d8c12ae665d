/*
 * Runs an on-device VPN that receives the device's IPv4 traffic on a TUN interface, inspects it,
 * applies firewall and DLP rules, and relays allowed flows over real sockets. tunReadLoop parses
 * each packet and dispatches it. UDP datagrams are re-sent through one protected DatagramSocket
 * per flow, whose receive loop wraps replies back into IPv4/UDP. TCP is ended locally with a
 * hand-built handshake and sequence tracking, and a protected Socket per flow whose reader turns
 * remote bytes into TCP segments. Synthesized packets go through writeToTun, which also feeds the
 * optional PCAP writer, and a once-per-second loop publishes counters and expires idle sessions.
 */
package com.pririnix.sentinel.engine.dpi

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.pririnix.sentinel.MainActivity
import com.pririnix.sentinel.SentinelApplication
import com.pririnix.sentinel.model.AlertCategory
import com.pririnix.sentinel.model.AlertSeverity
import com.pririnix.sentinel.model.PacketAction
import com.pririnix.sentinel.model.PacketProtocol
import com.pririnix.sentinel.model.PacketRecord
import com.pririnix.sentinel.model.RiskLevel
import com.pririnix.sentinel.model.TrafficDirection
import com.pririnix.sentinel.model.TrafficSample
import com.pririnix.sentinel.model.VpnInspectionMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Local VPN Engine dựa trên Android VpnService.
 * • Shield Local VPN chặn & đọc packets ở tầng IP (chuẩn Android VpnService).
 * • DPI Engine phân tích header IPv4/TCP/UDP, payload L7 và truy vấn/phản hồi DNS.
 * • Firewall & DLP: trả DNS response chặn, reset TCP; ghi PCAP tuỳ chọn.
 * • Backhaul TCP/UDP sockets đều được [VpnService.protect] để chống loop VPN.
 *
 * Lệnh giải phóng: [ACTION_STOP].
 */
class NetSentinelVpnService : VpnService() {

    /**
     * Intent actions understood by onStartCommand, plus the tunnel addressing and the limits
     * shared by the UDP and TCP paths.
     */
    companion object {
        const val ACTION_START = "com.pririnix.sentinel.VPN_START"
        const val ACTION_STOP = "com.pririnix.sentinel.VPN_STOP"
        const val ACTION_TOGGLE_PCAP = "com.pririnix.sentinel.VPN_TOGGLE_PCAP"

        /**
         * Address of the TUN interface; the /24 added in startVpnEngine also covers
         * VIRTUAL_DNS_IP, which is the resolver the client is told to use.
         */
        private const val VPN_LOCAL_IP = "10.215.0.1"
        private const val VIRTUAL_DNS_IP = "10.215.0.2"
        /**
         * A getter, so the system property is read again on every access; queries sent to
         * VIRTUAL_DNS_IP on port 53 are actually sent to this address.
         */
        private val UPSTREAM_DNS_IP: String get() = System.getProperty("netsentinel.vpn.dnsUpstream", "1.1.1.1")
        /**
         * Advertised as the MSS option in the SYN-ACK and used as the upstream read buffer size,
         * so each server-to-client segment carries at most 1360 payload bytes.
         */
        private const val TCP_MSS = 1360
        /**
         * Limit applied to each session map separately; on reaching it, the least recently active
         * session is evicted before a new one is added.
         */
        private const val MAX_SESSIONS = 256
        private const val NOTIFICATION_ID = 4101
    }

    /**
     * Set by startVpnEngine and cleared by stopVpnEngine; the read loop takes its descriptor once
     * at start.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    private var tunOut: FileOutputStream? = null
    /**
     * Serializes writes to tunOut, because the read loop, every UDP receive thread and every TCP
     * upstream thread write packets concurrently.
     */
    private val tunWriteLock = Any()

    /**
     * Gate checked by every loop; startVpnEngine flips it to true first and stopVpnEngine flips it
     * to false first.
     */
    private val running = AtomicBoolean(false)
    /**
     * Source of the IPv4 identification field for every synthesized packet, shared across all
     * writer threads.
     */
    private val ipIdCounter = AtomicInteger(1)

    /**
     * Flow identity as seen from the client; being a data class, it compares and hashes by the
     * four fields, which the session maps rely on.
     */
    private data class FlowKey(val srcIp: String, val srcPort: Int, val dstIp: String, val dstPort: Int)

    /**
     * Per-flow UDP relay state; the raw address bytes are kept so replies can be built without
     * re-parsing, and lastActiveMs drives eviction and the 30 s expiry.
     */
    private class UdpSession(
        val key: FlowKey,
        val srcIpBytes: ByteArray,
        val dstIpBytes: ByteArray,
        val socket: DatagramSocket,
        @Volatile var lastActiveMs: Long = System.currentTimeMillis()
    )

    /**
     * clientSeq is the next byte expected from the client and is used as the ack number; serverSeq
     * is the next sequence number this service sends. Both are 32-bit values held in Long and
     * masked with 0xFFFFFFFF after each increment; closed tells the upstream reader thread to
     * stop.
     */
    private class TcpSession(
        val key: FlowKey,
        val srcIpBytes: ByteArray,
        val dstIpBytes: ByteArray,
        @Volatile var clientSeq: Long,
        @Volatile var serverSeq: Long,
        @Volatile var hostOrSni: String = "",
        @Volatile var socket: Socket? = null,
        @Volatile var closed: Boolean = false,
        @Volatile var inspectedFirstPayload: Boolean = false,
        @Volatile var lastActiveMs: Long = System.currentTimeMillis()
    )

    /**
     * Both maps are touched by the read loop, I/O threads and the housekeeping loop, hence
     * concurrent maps.
     */
    private val udpSessions = ConcurrentHashMap<FlowKey, UdpSession>()
    private val tcpSessions = ConcurrentHashMap<FlowKey, TcpSession>()

    /**
     * Cached pool: one thread each for the read loop and the stats loop, plus one per UDP receive
     * loop and one per TCP upstream connection.
     */
    private var ioPool: ExecutorService? = null
    /**
     * Volatile because the read loop and writeToTun read it without a lock, while
     * togglePcapRecording and stopVpnEngine swap it under synchronized(this).
     */
    @Volatile private var pcapWriter: PcapWriter? = null

    private val firewallEngine = FirewallDlpEngine()
    /**
     * Key is "srcIp>dstIp", value is the time in ms until which new SYNs between that pair are
     * refused.
     */
    private val scanLimitedUntil = ConcurrentHashMap<String, Long>()
    /**
     * Per-second counters: secBytesOut counts bytes read from the TUN (leaving the device),
     * secBytesIn counts synthesized packets written back; the stats loop swaps them to zero.
     */
    private val secBytesIn = AtomicLong(0)
    private val secBytesOut = AtomicLong(0)
    private val secPackets = AtomicInteger(0)

    /**
     * Any action other than STOP or TOGGLE_PCAP starts the engine, including a null intent
     * redelivered after a sticky restart; STOP returns NOT_STICKY so the system does not restart
     * the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopVpnEngine()
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_TOGGLE_PCAP -> {
                togglePcapRecording()
                return START_STICKY
            }
        }
        startVpnEngine()
        return START_STICKY
    }

    private fun startVpnEngine() {
        // getAndSet makes a second start while running a no-op; because the flag is set before
        // setup, each failure path below must reset it.
        if (running.getAndSet(true)) return
        val repo = SentinelApplication.instance.repository
        val mode = repo.vpnMode.value

        // From API 34 a foreground service type must be given, so special use is passed there and
        // 0 below; foreground starts before the tunnel is established.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(mode), fgsType)

        try {
            // The own package is excluded, so this app's traffic never enters the tunnel; the
            // relay sockets are additionally protected.
            val builder = Builder()
                .setSession("NetSentinel OS DPI Shield")
                .setMtu(1500)
                .addAddress(VPN_LOCAL_IP, 24)
                .addDnsServer(VIRTUAL_DNS_IP)
                .addDisallowedApplication(packageName) // Chống loop – bỏ qua chính app

            // The mode decides which destinations are routed into the tunnel at all.
            when (mode) {
                VpnInspectionMode.DNS_GUARD -> {
                    // Chỉ cho các gói tin DNS đi vào VPN engine để kiểm tra
                    builder.addRoute(VIRTUAL_DNS_IP, 32)
                    // In DNS_GUARD only these /32 resolver addresses enter the tunnel; all other
                    // traffic keeps using the normal network and is never seen here.
                    builder.addRoute("8.8.8.8", 32)
                    builder.addRoute("8.8.4.4", 32)
                    builder.addRoute(UPSTREAM_DNS_IP, 32)
                    builder.addRoute("1.0.0.1", 32)
                }
                VpnInspectionMode.FULL_DPI, VpnInspectionMode.METADATA, VpnInspectionMode.TLS_MITM -> {
                    builder.addRoute("0.0.0.0", 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        runCatching { builder.excludeRoute(IpPrefix(InetAddress.getByName("224.0.0.0"), 4)) }
                    }
                }
            }
            // establish returns null when the app is not prepared as a VPN or the permission was
            // revoked.
            tunInterface = builder.establish()

            val tun = tunInterface
            if (tun == null) {
                // Người dùng chưa cấp quyền VPN – huỷ bỏ an toàn
                running.set(false)
                repo.setVpnRunning(false)
                stopSelf()
                return
            }
            tunOut = FileOutputStream(tun.fileDescriptor)

            // The pool and the firewall state are reset before any loop starts, so counters from a
            // previous run do not carry over.
            ioPool = Executors.newCachedThreadPool()
            firewallEngine.reset()
            repo.setVpnRunning(true)

            // The read loop and the stats loop both run until running becomes false.
            ioPool?.execute { tunReadLoop() }
            ioPool?.execute { statsAndHousekeepingLoop() }
        } catch (e: Exception) {
            // Any setup exception is reported as an alert, then stopVpnEngine resets running, the
            // repository state and partly built resources.
            repo.addAlert(
                AlertSeverity.WARNING, AlertCategory.FIREWALL_BLOCK,
                "Không thể khởi động DPI VPN Shield",
                e.message ?: "Lỗi thiết lập giao diện TUN"
            )
            stopVpnEngine()
            stopSelf()
        }
    }

    // ======================== PCAP RECORDER ================================
    private fun togglePcapRecording() {
        // Shares synchronized(this) with stopVpnEngine, so a stop and a toggle cannot close and
        // create writers at the same time. With a writer active, it closes it and reports the
        // finished path; otherwise it starts a new file under filesDir/exports named with a
        // yyyyMMdd_HHmmss timestamp.
        val repo = SentinelApplication.instance.repository
        synchronized(this) {
            val active = pcapWriter
            if (active != null) {
                val path = active.outputFile?.absolutePath
                active.close()
                pcapWriter = null
                repo.setPcapRecording(false, path)
            } else {
                val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                val outDir = File(filesDir, "exports").apply { mkdirs() }
                val outFile = File(outDir, "netsentinel_$ts.pcap")
                pcapWriter = PcapWriter(outFile)
                repo.setPcapRecording(true, outFile.absolutePath)
            }
        }
    }

    // ======================== READ LOOP (TUN → ENGINE) =====================
    private fun tunReadLoop() {
        // Returns at once when no TUN is open; the stream is built once for the loop's lifetime.
        val tunIn = FileInputStream(tunInterface?.fileDescriptor ?: return)
        // Reused for every read; 32768 bytes is well above the 1500-byte MTU set on the interface.
        val buf = ByteArray(32768)
        while (running.get()) {
            val len = try {
                tunIn.read(buf)
            } catch (e: Exception) {
                break
            }
            if (len <= 0) continue
            // Copied because buf is overwritten by the next read while the packet is still used by
            // the handlers.
            val packet = buf.copyOf(len)
            // Every raw packet from the client is captured before parsing, including ones later
            // blocked or dropped.
            pcapWriter?.writePacket(packet, len)

            secPackets.incrementAndGet()
            // Bytes read from the TUN are counted as outbound traffic.
            secBytesOut.addAndGet(len.toLong())

            // Packets that parseIpv4 rejects are skipped without logging.
            val ip = PacketCodec.parseIpv4(packet, len) ?: continue
            // Dispatches on the IPv4 protocol number. Other protocols are not forwarded.
            when (ip.protocol) {
                PacketCodec.PROTO_TCP -> handleOutboundTcp(packet, ip)
                PacketCodec.PROTO_UDP -> handleOutboundUdp(packet, ip)
                PacketCodec.PROTO_ICMP -> logGenericPacket(packet, ip, 0, 0, PacketProtocol.ICMP, "ICMP Echo/Control")
            }
        }
    }

    // ======================== UDP / DNS DPI =================================
    private fun handleOutboundUdp(raw: ByteArray, ip: PacketCodec.Ipv4Packet) {
        // Datagrams that parseUdp rejects are dropped; in METADATA mode DpiInspector is told not
        // to scan the payload.
        val udp = PacketCodec.parseUdp(raw, ip) ?: return
        val repo = SentinelApplication.instance.repository
        
        // 1. Phân tích DPI
        val dpi = DpiInspector.inspect(
            ipProto = PacketCodec.PROTO_UDP,
            srcIp = ip.srcIp,
            srcPort = udp.srcPort,
            dstIp = ip.dstIp,
            dstPort = udp.dstPort,
            payload = raw,
            payloadOffset = udp.payloadOffset,
            payloadLength = udp.payloadLength,
            scanPayload = repo.vpnMode.value != VpnInspectionMode.METADATA
        )

        // 2. Kiểm tra tường lửa (Rule-based Firewall)
        val effectiveDstIp = if (ip.dstIp == VIRTUAL_DNS_IP && udp.dstPort == 53) UPSTREAM_DNS_IP else ip.dstIp
        // effectiveDstIp maps queries to VIRTUAL_DNS_IP port 53 onto the upstream resolver, so
        // rules, records, alerts, DLP and the send all use the real address; other traffic keeps
        // its destination.
        val rules = repo.rules.value
        val firewallAction = firewallEngine.evaluateRules(rules, effectiveDstIp, udp.dstPort, dpi.hostOrSni)

        // HIGH and CRITICAL findings raise an alert; DNS traffic is filed as DNS tunnelling,
        // anything else as intrusion.
        if (dpi.risk == RiskLevel.HIGH || dpi.risk == RiskLevel.CRITICAL) {
            repo.addAlert(
                if (dpi.risk == RiskLevel.CRITICAL) AlertSeverity.CRITICAL else AlertSeverity.HIGH,
                if (dpi.protocol == PacketProtocol.DNS) AlertCategory.DNS_TUNNEL else AlertCategory.ATTACK_INTRUSION,
                "Phát hiện lưu lượng UDP bất thường",
                "${dpi.threatReason} (${ip.srcIp}:${udp.srcPort} -> $effectiveDstIp:${udp.dstPort})",
                ip.srcIp, effectiveDstIp
            )
        }

        // Action precedence: a firewall block wins and forces risk HIGH; otherwise risk MEDIUM or
        // above is FLAGGED, else ALLOWED.
        repo.recordPacket(
            PacketRecord(
                id = repo.nextPacketId(),
                protocol = dpi.protocol,
                direction = if (PacketCodec.isPrivateOrLanIp(effectiveDstIp)) TrafficDirection.LAN_INTERNAL else TrafficDirection.OUTBOUND,
                srcIp = ip.srcIp, srcPort = udp.srcPort,
                dstIp = effectiveDstIp, dstPort = udp.dstPort,
                sizeBytes = ip.totalLength, ttl = ip.ttl,
                hostOrSni = dpi.hostOrSni, l7Summary = dpi.summary,
                action = if (firewallAction.blocked) PacketAction.BLOCKED else if (dpi.risk.weight >= RiskLevel.MEDIUM.weight) PacketAction.FLAGGED else PacketAction.ALLOWED,
                risk = if (firewallAction.blocked) RiskLevel.HIGH else dpi.risk,
                threatReason = if (firewallAction.blocked) firewallAction.reason else dpi.threatReason,
                sourceEngine = "VPN-DPI", hexPreview = PacketCodec.formatHexDump(raw, 0, ip.totalLength, 64)
            )
        )

        // 3. Chặn yêu cầu nếu vi phạm tường lửa
        if (firewallAction.blocked) {
            // The matched rule's hit counter is raised, and the block alert shows the host or SNI,
            // falling back to address:port when DPI found none.
            firewallAction.matchedRule?.let { repo.incrementRuleHit(it.id) }
            repo.addAlert(
                AlertSeverity.WARNING, AlertCategory.FIREWALL_BLOCK,
                "Đã chặn gói UDP/DNS theo luật tường lửa",
                "${firewallAction.reason} (${dpi.hostOrSni.ifBlank { "$effectiveDstIp:${udp.dstPort}" }})",
                ip.srcIp, effectiveDstIp
            )
            // 12 bytes is the DNS header size; the forged reply swaps addresses and ports, so the
            // client sees it come from the server it queried, VIRTUAL_DNS_IP included.
            if (udp.dstPort == 53 && udp.payloadLength >= 12) {
                // Trả về DNS Response giả dạng chặn
                val dnsQuery = raw.copyOfRange(udp.payloadOffset, udp.payloadOffset + udp.payloadLength)
                val blockedDns = DpiInspector.buildDnsBlockedResponse(dnsQuery)
                if (blockedDns != null) {
                    writeToTun(PacketCodec.buildIpv4UdpPacket(
                        ip.dstIpBytes, udp.dstPort, ip.srcIpBytes, udp.srcPort, blockedDns, id = ipIdCounter.getAndIncrement()
                    ))
                }
            }
            // A blocked datagram is never forwarded; blocked non-DNS datagrams are dropped without
            // any reply.
            return
        }

        // The whole IPv4 length counts as outbound bytes towards the flow's DLP total; a non-null
        // event means the threshold was crossed and is alerted and logged, but the datagram still
        // goes out.
        val dlpEvent = firewallEngine.recordFlowTraffic(effectiveDstIp, dpi.hostOrSni, ip.totalLength.toLong(), 0L, repo.dlpThresholdMb.value)
        if (dlpEvent != null) {
            repo.addAlert(AlertSeverity.CRITICAL, AlertCategory.EXFILTRATION_DLP, "Cảnh báo rò rỉ dữ liệu ra ngoài (DLP)", dlpEvent.reason, ip.srcIp, dlpEvent.ip)
            logDlpAlert(ip, udp.srcPort, udp.dstPort, dpi.protocol, dlpEvent)
        }

        // 4. Chuyển tiếp ra thế giới bên ngoài (Forwarding)
        if (udpSessions.size >= MAX_SESSIONS) {
            // At MAX_SESSIONS the least recently active UDP flow is removed and its socket closed,
            // which also ends its receive loop.
            udpSessions.entries.minByOrNull { it.value.lastActiveMs }?.let {
                udpSessions.remove(it.key)
                runCatching { it.value.socket.close() }
            }
        }

        // The key keeps the original destination, so replies built from session.dstIpBytes come
        // from the address the client queried (for example VIRTUAL_DNS_IP) even though the
        // datagram went upstream.
        val sessionKey = FlowKey(ip.srcIp, udp.srcPort, ip.dstIp, udp.dstPort)
        // The socket is created once per flow, protected so it bypasses the tunnel, given a 15 s
        // receive timeout, and paired with its own receive thread.
        val session = udpSessions.computeIfAbsent(sessionKey) {
            val sock = DatagramSocket()
            protect(sock) // Bỏ qua định tuyến vòng lặp VPN
            sock.soTimeout = 15000
            val s = UdpSession(sessionKey, ip.srcIpBytes, ip.dstIpBytes, sock)
            ioPool?.execute { udpReceiveLoop(s) }
            s
        }
        // Refreshing the time keeps an active flow clear of eviction and of the 30 s housekeeping
        // expiry.
        session.lastActiveMs = System.currentTimeMillis()

        try {
            // effectiveDstIp is always a literal address here, so getByName parses it without a
            // DNS lookup.
            val dstAddr = InetAddress.getByName(effectiveDstIp)
            val payload = raw.copyOfRange(udp.payloadOffset, udp.payloadOffset + udp.payloadLength)
            session.socket.send(DatagramPacket(payload, payload.size, dstAddr, udp.dstPort))
        } catch (e: Exception) {
            // On a send failure the session is dropped; closing the socket makes its receive loop
            // exit.
            udpSessions.remove(sessionKey)
            runCatching { session.socket.close() }
        }
    }

    /**
     * Any exception ends the loop, including the timeout after 15 s without a datagram, so a
     * silent flow is torn down and a later datagram starts a fresh session.
     */
    private fun udpReceiveLoop(session: UdpSession) {
        val buf = ByteArray(16384)
        val repo = SentinelApplication.instance.repository
        while (running.get() && !session.socket.isClosed) {
            try {
                val dg = DatagramPacket(buf, buf.size)
                session.socket.receive(dg)
                session.lastActiveMs = System.currentTimeMillis()
                val payload = buf.copyOf(dg.length)

                // Nếu gói xuất phát từ cổng 53 của Upstream DNS, phân tích các IP giải đáp trả về!
                if (session.key.dstPort == 53) {
                    val dns = DpiInspector.parseDnsPacket(payload)
                    if (dns != null && dns.answerIps.isNotEmpty()) {
                        // The recorded size adds 28 bytes for the 20-byte IPv4 and 8-byte UDP
                        // headers the reply gets when wrapped.
                        repo.recordPacket(
                            PacketRecord(
                                id = repo.nextPacketId(), protocol = PacketProtocol.DNS,
                                direction = TrafficDirection.INBOUND,
                                srcIp = session.key.dstIp, srcPort = 53,
                                dstIp = session.key.srcIp, dstPort = session.key.srcPort,
                                sizeBytes = payload.size + 28,
                                hostOrSni = dns.qName, l7Summary = "DNS Reply ${dns.qName} -> ${dns.answerIps.joinToString()}",
                                sourceEngine = "VPN-DPI"
                            )
                        )
                    }
                }

                // The reply is wrapped with addresses and ports swapped back, so it reaches the
                // client's original socket.
                val ipPacket = PacketCodec.buildIpv4UdpPacket(
                    srcIp = session.dstIpBytes,
                    srcPort = session.key.dstPort,
                    dstIp = session.srcIpBytes,
                    dstPort = session.key.srcPort,
                    payload = payload,
                    payloadLen = payload.size,
                    id = ipIdCounter.getAndIncrement()
                )
                secBytesIn.addAndGet(ipPacket.size.toLong())
                secPackets.incrementAndGet()
                writeToTun(ipPacket)
            } catch (e: Exception) {
                break
            }
        }
        // Runs after any exit, so a loop that ends always drops its map entry and socket.
        udpSessions.remove(session.key)
        runCatching { session.socket.close() }
    }

    // ======================== TCP / L7 DPI ==================================
    private fun handleOutboundTcp(raw: ByteArray, ip: PacketCodec.Ipv4Packet) {
        // Segments that parseTcp rejects are dropped.
        val tcp = PacketCodec.parseTcp(raw, ip) ?: return
        val repo = SentinelApplication.instance.repository
        val key = FlowKey(ip.srcIp, tcp.srcPort, ip.dstIp, tcp.dstPort)

        // A client RST drops the session and closes the upstream socket without replying.
        if (tcp.isRst) {
            closeTcpSession(key, notifyReset = false)
            return
        }

        // A pure SYN opens a new flow; every other segment is matched to an existing session
        // below.
        if (tcp.isSyn && !tcp.isAck) {
            // Port Scan detection!
            if (firewallEngine.checkPortScanBurst(ip.srcIp, tcp.dstPort)) {
                // A detected burst limits new SYNs between that source and destination for the
                // next 5000 ms.
                scanLimitedUntil["${ip.srcIp}>${ip.dstIp}"] = System.currentTimeMillis() + 5000
                repo.addAlert(
                    AlertSeverity.HIGH, AlertCategory.ATTACK_INTRUSION,
                    "Phát hiện quét cổng TCP hàng loạt (Port Scan)",
                    "Nguồn ${ip.srcIp} mở kết nối tới >= 15 cổng khác nhau trong 5 giây (đích gần nhất ${ip.dstIp}:${tcp.dstPort})",
                    ip.srcIp, ip.dstIp
                )
            }

            // After a burst, new SYNs from that source to the scanned host are refused for 5 s.
            if ((scanLimitedUntil["${ip.srcIp}>${ip.dstIp}"] ?: 0L) > System.currentTimeMillis()) {
                repo.recordPacket(
                    PacketRecord(
                        id = repo.nextPacketId(), protocol = PacketProtocol.TCP,
                        direction = if (PacketCodec.isPrivateOrLanIp(ip.dstIp)) TrafficDirection.LAN_INTERNAL else TrafficDirection.OUTBOUND,
                        srcIp = ip.srcIp, srcPort = tcp.srcPort, dstIp = ip.dstIp, dstPort = tcp.dstPort,
                        sizeBytes = ip.totalLength, ttl = ip.ttl, tcpFlags = tcp.flagsText(),
                        l7Summary = "RATE LIMITED TCP SYN -> ${ip.dstIp}:${tcp.dstPort}", action = PacketAction.RATE_LIMITED,
                        risk = RiskLevel.HIGH, threatReason = "Quét cổng: từ chối SYN mới tới ${ip.dstIp} trong 5 giây"
                    )
                )
                // Refusal is a RST|ACK with seq 0 that acknowledges the SYN, e.g. a SYN with seq
                // 1000 gets ack 1001.
                sendTcpRst(ip.dstIpBytes, tcp.dstPort, ip.srcIpBytes, tcp.srcPort, 0, (tcp.seqNum + 1) and 0xFFFFFFFFL)
                return
            }

            // Kiểm tra quyền truy cập Firewall của IP đích
            val fw = firewallEngine.evaluateRules(repo.rules.value, ip.dstIp, tcp.dstPort, "")
            // At SYN time there is no payload, so the inspection has only addresses and ports to
            // go on, and the rules are checked without a host name.
            val dpi = DpiInspector.inspect(PacketCodec.PROTO_TCP, ip.srcIp, tcp.srcPort, ip.dstIp, tcp.dstPort, byteArrayOf())
            
            if (fw.blocked) {
                fw.matchedRule?.let { repo.incrementRuleHit(it.id) }
                repo.recordPacket(
                    PacketRecord(
                        id = repo.nextPacketId(), protocol = dpi.protocol,
                        direction = if (PacketCodec.isPrivateOrLanIp(ip.dstIp)) TrafficDirection.LAN_INTERNAL else TrafficDirection.OUTBOUND,
                        srcIp = ip.srcIp, srcPort = tcp.srcPort, dstIp = ip.dstIp, dstPort = tcp.dstPort,
                        sizeBytes = ip.totalLength, ttl = ip.ttl, tcpFlags = tcp.flagsText(),
                        l7Summary = "BLOCKED TCP SYN -> ${ip.dstIp}:${tcp.dstPort}",
                        action = PacketAction.BLOCKED, risk = RiskLevel.HIGH,
                        threatReason = fw.reason, sourceEngine = "VPN-DPI",
                        hexPreview = PacketCodec.formatHexDump(raw, 0, ip.totalLength, 64)
                    )
                )
                repo.addAlert(AlertSeverity.WARNING, AlertCategory.FIREWALL_BLOCK, "Đã chặn kết nối TCP theo tường lửa", "${fw.reason} (${ip.dstIp}:${tcp.dstPort})", ip.srcIp, ip.dstIp)
                // Same refusal as for rate limiting: no session is created and the client gets
                // RST|ACK.
                sendTcpRst(ip.dstIpBytes, tcp.dstPort, ip.srcIpBytes, tcp.srcPort, 0, (tcp.seqNum + 1) and 0xFFFFFFFFL)
                return
            }

            // A HIGH or CRITICAL verdict on a new connection is alerted but does not stop it.
            if (dpi.risk == RiskLevel.CRITICAL || dpi.risk == RiskLevel.HIGH) {
                repo.addAlert(AlertSeverity.CRITICAL, AlertCategory.ATTACK_INTRUSION, "Kết nối tới cổng nguy hiểm / nghi C2", "${dpi.threatReason} (${ip.srcIp}:${tcp.srcPort} -> ${ip.dstIp}:${tcp.dstPort})", ip.srcIp, ip.dstIp)
            }

            if (tcpSessions.size >= MAX_SESSIONS) {
                // At capacity the least recently active flow is evicted and its client receives a
                // RST.
                tcpSessions.entries.minByOrNull { it.value.lastActiveMs }?.let { closeTcpSession(it.key, notifyReset = true) }
            }
            // A repeated SYN for the same four fields replaces any older session, closing its
            // socket without a RST.
            closeTcpSession(key, notifyReset = false)

            // The server's initial sequence number comes from nanoTime, masked to 31 bits.
            val serverIsn = (System.nanoTime() and 0x7FFFFFFFL)
            // The SYN consumes one sequence number, so the first data byte expected is seq + 1;
            // 0xFFFFFFFF + 1 wraps to 0.
            val clientNextSeq = (tcp.seqNum + 1) and 0xFFFFFFFFL
            val session = TcpSession(
                key = key,
                srcIpBytes = ip.srcIpBytes,
                dstIpBytes = ip.dstIpBytes,
                clientSeq = clientNextSeq,
                serverSeq = serverIsn
            )
            // Registered before connecting, so client segments arriving during the connect find
            // the session.
            tcpSessions[key] = session

            // The upstream connect runs on a pool thread, so the TUN read loop never blocks on it.
            ioPool?.execute { connectTcpUpstream(session) }
        } else {
            // Non-SYN segments for unknown flows are ignored without a reply.
            val session = tcpSessions[key] ?: return
            session.lastActiveMs = System.currentTimeMillis()

            if (tcp.payloadLength > 0) {
                // A segment not starting at the expected byte is dropped and answered with a
                // duplicate ACK for clientSeq, so the client resends from there.
                if (tcp.seqNum != session.clientSeq) {
                    // Không đồng bộ số Sequence – Gửi lại ACK
                    sendTcpAck(session)
                    return
                }
                
                val payload = raw.copyOfRange(tcp.payloadOffset, tcp.payloadOffset + tcp.payloadLength)
                // Advanced before forwarding; e.g. clientSeq 0xFFFFFFF0 plus 32 bytes masks to
                // 0x10.
                session.clientSeq = (session.clientSeq + tcp.payloadLength) and 0xFFFFFFFFL

                // Deep inspection on raw payload!
                val dpi = DpiInspector.inspect(PacketCodec.PROTO_TCP, ip.srcIp, tcp.srcPort, ip.dstIp, tcp.dstPort, payload, scanPayload = repo.vpnMode.value != VpnInspectionMode.METADATA)
                // The first host or SNI found is kept, so later segments without one are still
                // judged and logged by name.
                if (dpi.hostOrSni.isNotBlank()) {
                    session.hostOrSni = dpi.hostOrSni
                }

                val activeHostOrSni = dpi.hostOrSni.ifBlank { session.hostOrSni }
                
                // Chấm điểm tường lửa TCP stream!
                val fw = firewallEngine.evaluateRules(repo.rules.value, ip.dstIp, tcp.dstPort, activeHostOrSni)
                
                val direction = if (PacketCodec.isPrivateOrLanIp(ip.dstIp)) TrafficDirection.LAN_INTERNAL else TrafficDirection.OUTBOUND

                // Ghi PacketRecord cho payload đầu tiên, mối đe dọa L7 hoặc khi bị chặn
                if (!session.inspectedFirstPayload || dpi.risk.weight >= RiskLevel.MEDIUM.weight || fw.blocked) {
                    // Only the first payload of a flow is always recorded; later segments are
                    // recorded only when risky or blocked.
                    session.inspectedFirstPayload = true
                    repo.recordPacket(
                        PacketRecord(
                            id = repo.nextPacketId(), protocol = dpi.protocol,
                            direction = direction,
                            srcIp = ip.srcIp, srcPort = tcp.srcPort,
                            dstIp = ip.dstIp, dstPort = tcp.dstPort,
                            sizeBytes = ip.totalLength, ttl = ip.ttl,
                            tcpFlags = tcp.flagsText(), hostOrSni = activeHostOrSni,
                            l7Summary = dpi.summary,
                            action = if (fw.blocked) PacketAction.BLOCKED else if (dpi.risk.weight >= RiskLevel.MEDIUM.weight) PacketAction.FLAGGED else PacketAction.ALLOWED,
                            risk = if (fw.blocked) RiskLevel.HIGH else dpi.risk,
                            threatReason = if (fw.blocked) fw.reason else dpi.threatReason,
                            sourceEngine = "VPN-DPI",
                            hexPreview = PacketCodec.formatHexDump(payload, 0, payload.size, 96)
                        )
                    )
                }

                if (dpi.risk == RiskLevel.HIGH || dpi.risk == RiskLevel.CRITICAL) {
                    // High-risk L7 findings on TCP are alerted but the payload is still forwarded
                    // unless a rule blocks it.
                    repo.addAlert(AlertSeverity.HIGH, AlertCategory.EXFILTRATION_DLP, "Cảnh báo DPI gói tin TCP/L7", "${dpi.threatReason} (${activeHostOrSni.ifBlank { ip.dstIp }}:${tcp.dstPort})", ip.srcIp, ip.dstIp)
                }

                if (fw.blocked) {
                    fw.matchedRule?.let { repo.incrementRuleHit(it.id) }
                    repo.addAlert(AlertSeverity.WARNING, AlertCategory.FIREWALL_BLOCK, "Chặn tên miền / SNI qua DPI Firewall", "${fw.reason} (SNI/Host: $activeHostOrSni)", ip.srcIp, ip.dstIp)
                    // A mid-stream block resets the client and closes the upstream socket; the
                    // offending payload is not sent.
                    closeTcpSession(key, notifyReset = true)
                    return
                }

                // Theo dõi đo đạc DLP dữ liệu outbound
                val dlpEvent = firewallEngine.recordFlowTraffic(ip.dstIp, activeHostOrSni, payload.size.toLong(), 0L, repo.dlpThresholdMb.value)
                if (dlpEvent != null) {
                    repo.addAlert(AlertSeverity.CRITICAL, AlertCategory.EXFILTRATION_DLP, "Cảnh báo tuồn dữ liệu ra WAN (DLP)", dlpEvent.reason, ip.srcIp, dlpEvent.ip)
                    logDlpAlert(ip, tcp.srcPort, tcp.dstPort, dpi.protocol, dlpEvent)
                }

                // Đẩy payload gốc ra upstream socket
                try {
                    // The ACK follows the write, so the client sees data acknowledged once it was
                    // handed to the socket; a write failure resets the client.
                    session.socket?.getOutputStream()?.write(payload)
                    sendTcpAck(session)
                } catch (e: Exception) {
                    closeTcpSession(key, notifyReset = true)
                    return
                }
            }

            // The client's FIN consumes one sequence number; the service answers with its own
            // FIN|ACK and drops the session at once, closing both directions together.
            if (tcp.isFin) {
                session.clientSeq = (session.clientSeq + 1) and 0xFFFFFFFFL
                val finAck = PacketCodec.buildIpv4TcpPacket(
                    srcIp = session.dstIpBytes, srcPort = session.key.dstPort,
                    dstIp = session.srcIpBytes, dstPort = session.key.srcPort,
                    seqNum = session.serverSeq, ackNum = session.clientSeq,
                    flags = PacketCodec.TCP_FIN or PacketCodec.TCP_ACK,
                    id = ipIdCounter.getAndIncrement()
                )
                session.serverSeq = (session.serverSeq + 1) and 0xFFFFFFFFL
                writeToTun(finAck)
                closeTcpSession(key, notifyReset = false)
            }
        }
    }

    /**
     * Opens the real connection for a session, completes the client's handshake, then copies
     * remote bytes into TCP segments until EOF, error, idle timeout or close.
     */
    private fun connectTcpUpstream(session: TcpSession) {
        try {
            // Protected so the socket bypasses the tunnel; the connect waits at most 7 s, and each
            // read wakes after 30 s to check idleness.
            val sock = Socket()
            protect(sock) // BẢO VỆ CHỐNG LOOP TUNNEL
            sock.tcpNoDelay = true
            sock.soTimeout = 30000
            sock.connect(InetSocketAddress(session.key.dstIp, session.key.dstPort), 7000)
            // The session may have been closed while connect blocked (client RST, eviction, stop);
            // the new socket is then discarded.
            if (session.closed || !running.get()) {
                sock.close()
                return
            }
            session.socket = sock

            // The client's handshake is completed only after the remote accepted the connection. A
            // refused or timed-out connect ends in the catch block with a reset instead. The MSS
            // option caps the segment size the client will send.
            val synAck = PacketCodec.buildIpv4TcpPacket(
                srcIp = session.dstIpBytes, srcPort = session.key.dstPort,
                dstIp = session.srcIpBytes, dstPort = session.key.srcPort,
                seqNum = session.serverSeq, ackNum = session.clientSeq,
                flags = PacketCodec.TCP_SYN or PacketCodec.TCP_ACK, mssOption = TCP_MSS,
                id = ipIdCounter.getAndIncrement()
            )
            // The SYN-ACK consumes one server sequence number, so the first data byte uses ISN +
            // 1.
            session.serverSeq = (session.serverSeq + 1) and 0xFFFFFFFFL
            writeToTun(synAck)

            val input = sock.getInputStream()
            val tmp = ByteArray(TCP_MSS)
            while (running.get() && !session.closed) {
                // A read timeout only ends the loop when neither side was active for over 90 s;
                // otherwise reading resumes.
                val n = try { input.read(tmp) } catch (e: SocketTimeoutException) {
                    if (System.currentTimeMillis() - session.lastActiveMs > 90_000) break
                    continue
                } catch (e: Exception) { break }
                // Remote EOF ends the loop normally.
                if (n <= 0) break

                session.lastActiveMs = System.currentTimeMillis()
                // serverSeq is advanced by n only after the packet has been built with the old
                // value.
                val segment = PacketCodec.buildIpv4TcpPacket(
                    srcIp = session.dstIpBytes, srcPort = session.key.dstPort,
                    dstIp = session.srcIpBytes, dstPort = session.key.srcPort,
                    seqNum = session.serverSeq, ackNum = session.clientSeq,
                    flags = PacketCodec.TCP_PSH or PacketCodec.TCP_ACK, payload = tmp,
                    payloadLen = n, payloadOffset = 0,
                    id = ipIdCounter.getAndIncrement()
                )
                session.serverSeq = (session.serverSeq + n) and 0xFFFFFFFFL
                
                // Cập nhật băng thông tải về!
                secBytesIn.addAndGet(segment.size.toLong())
                secPackets.incrementAndGet()
                // Inbound bytes are added to the flow's DLP statistics; any event returned here is
                // not alerted.
                firewallEngine.recordFlowTraffic(
                    dstIp = session.key.dstIp,
                    hostOrSni = session.hostOrSni,
                    bytesOut = 0,
                    bytesIn = n.toLong(),
                    thresholdMb = SentinelApplication.instance.repository.dlpThresholdMb.value
                )

                writeToTun(segment)
            }

            // After a normal remote close the client gets a FIN|ACK, unless the session was
            // already closed or the engine is stopping.
            if (!session.closed && running.get()) {
                val finAck = PacketCodec.buildIpv4TcpPacket(
                    srcIp = session.dstIpBytes, srcPort = session.key.dstPort,
                    dstIp = session.srcIpBytes, dstPort = session.key.srcPort,
                    seqNum = session.serverSeq, ackNum = session.clientSeq,
                    flags = PacketCodec.TCP_FIN or PacketCodec.TCP_ACK,
                    id = ipIdCounter.getAndIncrement()
                )
                session.serverSeq = (session.serverSeq + 1) and 0xFFFFFFFFL
                writeToTun(finAck)
            }
        } catch (e: Exception) {
            // A failed connect or I/O error resets the client with the current sequence numbers,
            // unless the session is already closed.
            if (!session.closed && running.get()) {
                sendTcpRst(session.dstIpBytes, session.key.dstPort, session.srcIpBytes, session.key.srcPort, session.serverSeq, session.clientSeq)
            }
        } finally {
            // Passing the session removes only this object, never a newer session registered under
            // the same key.
            closeTcpSession(session.key, notifyReset = false, only = session)
        }
    }

    /**
     * Pure ACK carrying the current serverSeq and acknowledging every client byte up to clientSeq.
     */
    private fun sendTcpAck(session: TcpSession) {
        val ack = PacketCodec.buildIpv4TcpPacket(
            srcIp = session.dstIpBytes, srcPort = session.key.dstPort,
            dstIp = session.srcIpBytes, dstPort = session.key.srcPort,
            seqNum = session.serverSeq, ackNum = session.clientSeq,
            flags = PacketCodec.TCP_ACK,
            id = ipIdCounter.getAndIncrement()
        )
        writeToTun(ack)
    }

    /**
     * Builds a RST|ACK from the given endpoint; callers swap addresses so it appears to come from
     * the remote side.
     */
    private fun sendTcpRst(srcIp: ByteArray, srcPort: Int, dstIp: ByteArray, dstPort: Int, seq: Long, ack: Long) {
        val rst = PacketCodec.buildIpv4TcpPacket(
            srcIp = srcIp, srcPort = srcPort,
            dstIp = dstIp, dstPort = dstPort,
            seqNum = seq, ackNum = ack,
            flags = PacketCodec.TCP_RST or PacketCodec.TCP_ACK,
            id = ipIdCounter.getAndIncrement()
        )
        writeToTun(rst)
    }

    private fun closeTcpSession(key: FlowKey, notifyReset: Boolean, only: TcpSession? = null) {
        // Only the caller whose remove succeeds continues. A session is therefore closed and reset
        // at most once. With [only], a newer session that a repeated SYN put under the key stays.
        val session = (if (only == null) tcpSessions.remove(key) else only.takeIf { tcpSessions.remove(key, it) }) ?: return
        // The flag stops the upstream reader loop and tells connectTcpUpstream to discard a socket
        // that connects late.
        session.closed = true
        if (notifyReset) {
            sendTcpRst(session.dstIpBytes, session.key.dstPort, session.srcIpBytes, session.key.srcPort, session.serverSeq, session.clientSeq)
        }
        // Closing the socket also unblocks a reader thread waiting in read.
        runCatching { session.socket?.close() }
    }

    /**
     * Only records the packet; it is not forwarded or answered, so ICMP gets no reply through the
     * tunnel.
     */
    private fun logGenericPacket(raw: ByteArray, ip: PacketCodec.Ipv4Packet, srcPort: Int, dstPort: Int, proto: PacketProtocol, summary: String) {
        val repo = SentinelApplication.instance.repository
        repo.recordPacket(
            PacketRecord(
                id = repo.nextPacketId(), protocol = proto,
                direction = if (PacketCodec.isPrivateOrLanIp(ip.dstIp)) TrafficDirection.LAN_INTERNAL else TrafficDirection.OUTBOUND,
                srcIp = ip.srcIp, srcPort = srcPort,
                dstIp = ip.dstIp, dstPort = dstPort,
                sizeBytes = ip.totalLength, ttl = ip.ttl,
                l7Summary = summary, sourceEngine = "VPN-DPI",
                hexPreview = PacketCodec.formatHexDump(raw, 0, ip.totalLength, 48)
            )
        )
    }

    /** The packet that took its flow over the DLP threshold; the flow keeps going. */
    private fun logDlpAlert(ip: PacketCodec.Ipv4Packet, srcPort: Int, dstPort: Int, proto: PacketProtocol, event: FirewallDlpEngine.DlpEvent) {
        // The record takes its destination and host from the DLP event and is always marked
        // OUTBOUND.
        val repo = SentinelApplication.instance.repository
        repo.recordPacket(
            PacketRecord(
                id = repo.nextPacketId(), protocol = proto, direction = TrafficDirection.OUTBOUND,
                srcIp = ip.srcIp, srcPort = srcPort, dstIp = event.ip, dstPort = dstPort,
                sizeBytes = ip.totalLength, ttl = ip.ttl, hostOrSni = event.destination,
                l7Summary = "DLP ${event.bytesOut} B -> ${event.destination}", action = PacketAction.ALERTED,
                risk = RiskLevel.HIGH, threatReason = event.reason
            )
        )
    }

    /**
     * Capture happens outside the lock; write errors are swallowed, so packets written after the
     * TUN closes are dropped without notice.
     */
    private fun writeToTun(packet: ByteArray) {
        pcapWriter?.writePacket(packet, packet.size)
        synchronized(tunWriteLock) {
            try {
                tunOut?.write(packet)
            } catch (_: Exception) { }
        }
    }

    /**
     * Ticks once per second until running turns false or the thread is interrupted by shutdownNow.
     */
    private fun statsAndHousekeepingLoop() {
        val repo = SentinelApplication.instance.repository
        var tick = 0
        while (running.get()) {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                break
            }

            // getAndSet zeroes each counter, so every sample holds roughly one second of traffic.
            val inBytes = secBytesIn.getAndSet(0)
            val outBytes = secBytesOut.getAndSet(0)
            val pkts = secPackets.getAndSet(0)
            repo.appendTrafficSample(TrafficSample(System.currentTimeMillis(), inBytes, outBytes, pkts))
            repo.updateDlpStats(firewallEngine.snapshotDlpStats())

            tick++
            if (tick % 5 == 0) {
                repo.recomputeCorrelation()
            }

            val now = System.currentTimeMillis()
            // Removing entries while iterating is allowed on ConcurrentHashMap; UDP flows idle for
            // over 30 s are dropped with their sockets.
            udpSessions.entries.forEach { entry ->
                if (now - entry.value.lastActiveMs > 30_000) {
                    udpSessions.remove(entry.key)
                    runCatching { entry.value.socket.close() }
                }
            }
            // TCP flows idle for over 120 s are closed without a RST to the client.
            tcpSessions.entries.forEach { entry ->
                if (now - entry.value.lastActiveMs > 120_000) {
                    closeTcpSession(entry.key, notifyReset = false)
                }
            }
        }
    }

    /**
     * Reached from the stop intent, a failed start, onRevoke and onDestroy, so it can run more
     * than once; every step tolerates already-cleared state.
     */
    private fun stopVpnEngine() {
        // Cleared first so every loop stops at its next check.
        running.set(false)
        val repo = SentinelApplication.instance.repository
        repo.setVpnRunning(false)

        // Same lock as togglePcapRecording, so a toggle cannot reopen a writer midway through the
        // stop.
        synchronized(this) {
            pcapWriter?.close()
            pcapWriter = null
            repo.setPcapRecording(false)
        }

        // Closing each UDP socket ends its receive loop.
        udpSessions.values.forEach { runCatching { it.socket.close() } }
        udpSessions.clear()
        // Takes a copy of the keys because closeTcpSession removes entries from the map. The copy is
        // one toArray: toList reads the size and then iterates, and throws if a flow ends in between.
        tcpSessions.keys.toMutableList().forEach { closeTcpSession(it, notifyReset = false) }

        // Closing the TUN makes the blocked read throw, which ends tunReadLoop.
        runCatching { tunOut?.close() }
        runCatching { tunInterface?.close() }
        tunOut = null
        tunInterface = null
        // shutdownNow interrupts the pool threads, which ends the stats loop's sleep.
        ioPool?.shutdownNow()
        ioPool = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Ongoing notification for the foreground service; tapping it opens MainActivity via an
     * immutable PendingIntent.
     */
    private fun buildNotification(mode: VpnInspectionMode): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, "netsentinel_shield")
            .setContentTitle("NetSentinel OS • ${mode.labelVi}")
            .setContentText("Đang giám sát gói tin LAN/WAN, lọc tường lửa & chống rò rỉ DLP")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()
    }

    /**
     * Called when the VPN permission is taken away, for example by another VPN starting; the
     * engine is torn down before the base handling.
     */
    override fun onRevoke() {
        stopVpnEngine()
        super.onRevoke()
    }

    /**
     * Ensures sockets, the TUN and threads are released if the service is destroyed without a stop
     * intent.
     */
    override fun onDestroy() {
        stopVpnEngine()
        super.onDestroy()
    }
}
