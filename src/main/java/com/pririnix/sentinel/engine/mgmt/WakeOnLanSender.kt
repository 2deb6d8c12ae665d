package com.pririnix.sentinel.engine.mgmt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Gửi gói Magic Packet Wake-on-LAN (WoL) theo chuẩn UDP.
 * Cấu trúc: 6 byte 0xFF + 16 lần lặp địa chỉ MAC đích (tổng 6 + 16*6 = 102 byte),
 * gửi dạng UDP broadcast tới 255.255.255.255 cổng 9.
 */
object WakeOnLanSender {

    /** Dựng payload 102 byte Magic Packet từ chuỗi MAC (AA:BB:CC:DD:EE:FF hoặc AA-BB-...). */
    fun buildMagicPacket(mac: String): ByteArray {
        // Hyphens become colons so both separator styles split the same way.
        val clean = mac.trim().uppercase().replace("-", ":")
        val parts = clean.split(":")
        require(parts.size == 6) { "Địa chỉ MAC không hợp lệ: $mac" }
        // A part that is not hex throws here, and send reports it as a failure Result.
        val macBytes = ByteArray(6) { i -> parts[i].toInt(16).toByte() }

        val packet = ByteArray(6 + 16 * 6) // 102 byte
        // 6 byte đầu đều là 0xFF
        for (i in 0 until 6) packet[i] = 0xFF.toByte()
        // Lặp lại địa chỉ MAC 16 lần
        for (rep in 0 until 16) {
            // Copies land at offsets 6, 12, ..., 96, so the last one ends exactly at byte 102.
            System.arraycopy(macBytes, 0, packet, 6 + rep * 6, 6)
        }
        return packet
    }

    /**
     * Gửi Magic Packet tới [mac] qua broadcast [broadcastIp]:[port].
     * @return Result thông báo thành công/thất bại.
     */
    suspend fun send(
        mac: String,
        broadcastIp: String = System.getProperty("netsentinel.wol.broadcast", "255.255.255.255"),
        port: Int = 9
    ): Result<String> = withContext(Dispatchers.IO) {
        // A bad MAC, an unresolvable address or a send error becomes a failed Result instead of an
        // exception.
        runCatching {
            val payload = buildMagicPacket(mac)
            // use closes the socket even when send throws.
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val addr = InetAddress.getByName(broadcastIp)
                socket.send(DatagramPacket(payload, payload.size, addr, port))
            }
            "Đã gửi gói Wake-on-LAN (102B) tới $mac qua $broadcastIp:$port"
        }
    }
}
