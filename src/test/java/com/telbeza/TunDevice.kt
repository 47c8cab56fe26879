package com.telbeza

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.telbeza.vpn.Tun2SocksJNI
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.concurrent.thread

/**
 * Stands in for the TUN device that VpnService.Builder.establish() opens on Android: the service
 * gets one end of a socket pair as its interface, and the test holds the other end as the device.
 * The builder records the apps left outside the VPN; [tunnel] is the last native tunnel started.
 */
object TunDevice {
    val disallowedApps = mutableListOf<String>()

    @Volatile
    var device: SocketChannel? = null

    @Volatile
    var tunnel: ShadowTun2SocksJNI? = null

    internal val serviceEnds = ConcurrentHashMap<ParcelFileDescriptor, SocketChannel>()

    fun reset() {
        disallowedApps.clear()
        device?.close()
        device = null
        tunnel?.stop()
        tunnel = null
        serviceEnds.values.forEach { it.close() }
        serviceEnds.clear()
    }

    /** Writes one packet to the interface, as the device's traffic. */
    fun write(packet: ByteArray) {
        device!!.write(ByteBuffer.wrap(packet))
    }

    /** Reads one IPv4 packet that the service wrote to the interface. */
    fun readIpv4(): ByteArray {
        val header = ByteBuffer.allocate(4)
        while (header.hasRemaining()) check(device!!.read(header) >= 0)
        val length = ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
        val packet = ByteBuffer.allocate(length).put(header.array())
        while (packet.hasRemaining()) check(device!!.read(packet) >= 0)
        return packet.array()
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        TunDevice.disallowedApps.add(packageName)
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val dir = Files.createTempDirectory("tun")
        val listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            .bind(UnixDomainSocketAddress.of(dir.resolve("socket")))
        val device = SocketChannel.open(listener.localAddress)
        val serviceEnd = listener.accept()
        listener.close()
        val pfd = ParcelFileDescriptor.open(
            dir.resolve("interface").toFile(),
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE
        )
        TunDevice.device = device
        TunDevice.serviceEnds[pfd] = serviceEnd
        return pfd
    }
}

/** Hands the service its end of the socket pair as the interface's file descriptor. */
@Implements(ParcelFileDescriptor::class)
class ShadowTunFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    lateinit var pfd: ParcelFileDescriptor

    @Implementation
    public override fun getFileDescriptor(): FileDescriptor {
        val end = TunDevice.serviceEnds[pfd] ?: return super.getFileDescriptor()
        val getFd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD")
        return getFd.invoke(end) as FileDescriptor
    }

    @Implementation
    public override fun close() {
        TunDevice.serviceEnds.remove(pfd)?.close()
        super.close()
    }
}

/** No route leads through the stand-in device, so every socket is already outside it. */
@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = !socket.isClosed
}

/**
 * Stands in for the native tunnel (hev-socks5-tunnel behind libtun2socks_jni): it keeps the
 * config it was handed and reads the packets on the interface whose descriptor it was given,
 * counting each as sent. It forwards nothing, so nothing comes back.
 */
@Implements(Tun2SocksJNI::class)
class ShadowTun2SocksJNI {
    var config: String? = null

    @Volatile
    private var running = false
    private val stats = AtomicLongArray(4)

    @Implementation
    fun start(libPath: String, config: String, tunFd: Int): Boolean {
        val end = TunDevice.serviceEnds.entries.firstOrNull { it.key.fd == tunFd }?.value ?: return false
        this.config = config
        running = true
        TunDevice.tunnel = this
        println("tunnel: started on the interface (descriptor $tunFd)")
        thread(isDaemon = true) {
            try {
                Selector.open().use { selector -> read(end, selector) }
            } catch (e: Exception) {
                // The interface closed
            }
        }
        return true
    }

    private fun read(end: SocketChannel, selector: Selector) {
        end.configureBlocking(false)
        end.register(selector, SelectionKey.OP_READ)
        val buffer = ByteBuffer.allocate(1 shl 16)
        while (running && end.read(buffer) >= 0) {
            buffer.flip()
            // IPv4 packets, each as long as its header says
            while (buffer.remaining() >= 4) {
                val length = buffer.getShort(buffer.position() + 2).toInt() and 0xFFFF
                if (buffer.remaining() < length) break
                buffer.position(buffer.position() + length)
                stats.incrementAndGet(0)
                stats.addAndGet(2, length.toLong())
            }
            buffer.compact()
            selector.select(100)
            selector.selectedKeys().clear()
        }
    }

    @Implementation
    fun isRunning(): Boolean = running

    /** tx packets, rx packets, tx bytes, rx bytes */
    @Implementation
    fun getStats(): LongArray = LongArray(4) { stats[it] }

    @Implementation
    fun stop() {
        running = false
    }
}
