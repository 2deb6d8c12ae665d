/*
 * Writes raw IP packets to a file in the classic little-endian pcap format. The constructor
 * creates missing parent directories, opens a buffered stream and writes the 24-byte global
 * header, so the file is readable from creation even if no packet follows. Each writePacket call
 * appends a 16-byte record header and then the packet bytes. writePacket, flush and close all lock
 * the instance, so records from different threads never interleave. Bytes stay in the buffer until
 * flush or close.
 */
package com.pririnix.sentinel.engine.dpi

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PcapWriter(val outputFile: File) : Closeable {
    private val stream: BufferedOutputStream
    @Volatile
    var packetCount: Long = 0
        private set
    @Volatile
    var byteCount: Long = 0
        private set

    companion object {
        /**
         * Link type 101 tells pcap readers that each record begins directly with an IP header,
         * with no link-layer frame.
         */
        const val LINKTYPE_RAW_IP = 101
    }

    init {
        outputFile.parentFile?.mkdirs()
        stream = BufferedOutputStream(FileOutputStream(outputFile))
        writeGlobalHeader()
    }

    // pcap global header: magic, version 2.4, thiszone, sigfigs, snaplen, link type
    private fun writeGlobalHeader() {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(0xa1b2c3d4.toInt())
        header.putShort(2)
        header.putShort(4)
        header.putInt(0)
        header.putInt(0)
        header.putInt(65_535)
        header.putInt(LINKTYPE_RAW_IP)
        stream.write(header.array())
        // Flushing here puts the header on disk before any packet is written.
        stream.flush()
    }

    @Synchronized
    fun writePacket(rawIpPacket: ByteArray, length: Int = rawIpPacket.size, timestampMs: Long = System.currentTimeMillis()) {
        // A length outside 1..rawIpPacket.size drops the whole packet silently rather than writing
        // a partial record.
        if (length <= 0 || length > rawIpPacket.size) return
        val ts = timestampMs / 1000L
        // Example: timestampMs 5123 gives 5 seconds and 123000 microseconds.
        val tsUs = ((timestampMs % 1000L) * 1000L).toInt()
        // Record header: seconds, microseconds, captured length, original length
        val recordHeader = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        recordHeader.putInt(ts.toInt())
        recordHeader.putInt(tsUs)
        // Captured and original length are both length because the packet is written whole.
        recordHeader.putInt(length)
        recordHeader.putInt(length)
        stream.write(recordHeader.array())
        stream.write(rawIpPacket, 0, length)
        packetCount++
        byteCount += length.toLong()
    }

    @Synchronized
    @Throws(IOException::class)
    fun flush() { stream.flush() }

    @Synchronized
    override fun close() {
        // Errors from flush or close are swallowed, so close never throws to its caller.
        try {
            stream.flush()
            stream.close()
        } catch (_: Exception) {
        }
    }
}
