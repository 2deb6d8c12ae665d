/*
 * Builds minimal DNS wire messages: a single-question query, and an answer made by appending one A
 * record to that query.
 */
package com.pririnix.sentinel.engine.dpi

import java.io.ByteArrayOutputStream

/** DNS wire messages for the DPI and VPN tests. */
object TestPackets {
    fun dnsQuery(id: Int, name: String, type: Int = 1): ByteArray = ByteArrayOutputStream().apply {
        // Header: 16-bit id, flags 0x0100 (recursion desired), one question, zero answer,
        // authority and additional counts.
        write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        // Root label 0, then the type in two bytes with the high byte 0, so only types below 256
        // fit, then class 1 (IN).
        write(byteArrayOf(0, 0, type.toByte(), 0, 1))
    }.toByteArray()

    /**
     * The answer name is pointer 0xC00C to offset 12, the question name, then type A, class IN,
     * TTL 60 and a 4-byte address; flags become 0x8180 and the answer count 1.
     */
    fun dnsAnswer(query: ByteArray, ip: ByteArray): ByteArray = (query + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + ip).also {
        it[2] = 0x81.toByte(); it[3] = 0x80.toByte(); it[7] = 1
    }
}
