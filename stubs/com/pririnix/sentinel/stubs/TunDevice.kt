package com.pririnix.sentinel.stubs

// Stands in for Android's TUN device behind VpnService, which Robolectric lacks: VpnService.Builder.establish()
// hands the service one end of a Unix-domain socket pair, the test holds the other end (write() feeds raw IPv4
// packets in, await() reads the packets the service writes back), and protect() lets relay sockets through.

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

class TunDevice : Closeable {
    private val path = Files.createTempDirectory("tun").resolve("tun.sock")
    private val listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
    private val testEnd = SocketChannel.open(UnixDomainSocketAddress.of(path))
    /** Never closed here: the service closes its descriptor itself when the VPN stops. */
    private val serviceEnd = listener.accept()
    private val fromService = LinkedBlockingQueue<ByteArray>()

    init {
        current = this
        Thread {
            // A stream socket, unlike a TUN, may join packets: split them again by the IPv4 total length.
            val buf = ByteBuffer.allocate(1 shl 17)
            while (runCatching { testEnd.read(buf) }.getOrDefault(-1) >= 0) {
                buf.flip()
                while (buf.remaining() >= 4 && buf.remaining() >= (buf.getShort(buf.position() + 2).toInt() and 0xFFFF)) {
                    fromService.add(ByteArray(buf.getShort(buf.position() + 2).toInt() and 0xFFFF).also { buf.get(it) })
                }
                buf.compact()
            }
        }.apply { isDaemon = true }.start()
    }

    /** The service's end as the descriptor a TUN would be (the JDK keeps a channel's descriptor private). */
    fun serviceDescriptor(): FileDescriptor {
        val f = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = f.get(null) as sun.misc.Unsafe
        return unsafe.getObject(serviceEnd, unsafe.objectFieldOffset(serviceEnd.javaClass.getDeclaredField("fd"))) as FileDescriptor
    }

    /** Writes one packet; the next write should wait for its effect, as a stream may merge two writes. */
    fun write(packet: ByteArray) { testEnd.write(ByteBuffer.wrap(packet)) }

    /** The first packet from the service that [match] accepts within [timeoutMs]; others are dropped. */
    fun await(timeoutMs: Long = 8000, match: (ByteArray) -> Boolean): ByteArray {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val p = fromService.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no packet from the VPN")
            if (match(p)) return p
        }
    }

    override fun close() {
        if (current === this) current = null
        runCatching { testEnd.close() }
        runCatching { listener.close() }
        Files.deleteIfExists(path)
    }

    companion object {
        @Volatile var current: TunDevice? = null
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    // Android parses these with InetAddress.parseNumericAddress, which the JVM lacks; the stand-in tun carries
    // whatever the test writes, so addresses, routes and the DNS server are accepted as given.
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder
    @Implementation fun addDnsServer(address: String): VpnService.Builder = builder

    /** No package manager to ask: the app's own package is always known. */
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    /** Like Android without VPN consent when no [TunDevice] is open. */
    @Implementation fun establish(): ParcelFileDescriptor? = TunDevice.current?.let { ParcelFileDescriptor(it.serviceDescriptor()) }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation fun protect(socket: DatagramSocket): Boolean = true
}
