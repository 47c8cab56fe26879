package com.telbeza.dnsvpn

import android.app.Notification
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.AndroidCompat
import org.json.JSONObject
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

/**
 * A VPN that carries the device's DNS to the given server, which holds the account (expiry,
 * device limit, announcement). Over UDP, every datagram is one type byte and its body: HELLO
 * (the psk), STATUS (the account as JSON), DNS (one DNS message), REFUSED (a wrong psk).
 */
class DnsVpnService : VpnService() {

    /** Receives each step of the service as a log line. */
    fun interface LogCallback {
        fun onLog(line: String)
    }

    companion object {
        private const val ACTION_CONNECT = "com.telbeza.dnsvpn.CONNECT"
        private const val ACTION_DISCONNECT = "com.telbeza.dnsvpn.DISCONNECT"
        private const val NOTIFICATION_ID = 2

        private const val TYPE_HELLO: Byte = 1
        private const val TYPE_STATUS: Byte = 2
        private const val TYPE_DNS: Byte = 3
        private const val TYPE_REFUSED: Byte = 4
        private const val HELLO_ATTEMPTS = 3
        private const val HELLO_TIMEOUT_MS = 3000

        // The interface's own address and the virtual DNS server inside it
        private val TUN_ADDRESS = byteArrayOf(10, 53, 0, 2)
        private val DNS_ADDRESS = byteArrayOf(10, 53, 0, 1)
        private const val DNS_PORT = 53

        @Volatile
        var isRunning = false

        @Volatile
        var bytesReceived = 0.0

        @Volatile
        var bytesSent = 0.0

        @Volatile
        var expiresAtEpochMs = 0.0

        @Volatile
        var maxDevices = 0

        @Volatile
        var announcement: String? = null

        @Volatile
        var logCallback: LogCallback? = null
    }

    private var socket: DatagramSocket? = null
    private var vpnInterface: ParcelFileDescriptor? = null

    /** The asking address and port of each pending query, by DNS message id. */
    private val pending = ConcurrentHashMap<Int, Pair<ByteArray, Int>>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                val host = intent.getStringExtra("server_host") ?: ""
                val port = intent.getIntExtra("server_port", 0)
                val psk = intent.getStringExtra("psk") ?: ""
                release()
                Thread { connect(host, port, psk) }.start()
            }
            ACTION_DISCONNECT -> disconnect("Disconnected")
        }
        return START_NOT_STICKY
    }

    private fun log(line: String) {
        logCallback?.onLog(line)
    }

    private fun connect(host: String, port: Int, psk: String) {
        log("Connecting to $host:$port")
        val udp = DatagramSocket()
        socket = udp
        try {
            protect(udp)
            udp.connect(InetSocketAddress(host, port))
            udp.soTimeout = HELLO_TIMEOUT_MS
            val answer = hello(udp, psk)
            when (answer?.get(0)) {
                TYPE_STATUS -> {
                    val status = JSONObject(String(answer, 1, answer.size - 1, Charsets.UTF_8))
                    expiresAtEpochMs = status.optDouble("expiresAtEpochMs", 0.0)
                    maxDevices = status.optInt("maxDevices", 0)
                    announcement = status.optString("announcement", "")
                    bytesReceived = 0.0
                    bytesSent = 0.0
                    startTunnel(udp)
                }
                TYPE_REFUSED -> {
                    log("Refused by the server: wrong key")
                    disconnect(null)
                }
                else -> {
                    log("No answer from the server")
                    disconnect(null)
                }
            }
        } catch (e: Exception) {
            log("Connection failed: ${e.message}")
            disconnect(null)
        }
    }

    /** Sends HELLO until an answer comes, at most HELLO_ATTEMPTS times. */
    private fun hello(udp: DatagramSocket, psk: String): ByteArray? {
        val hello = byteArrayOf(TYPE_HELLO) + psk.toByteArray(Charsets.UTF_8)
        val buffer = ByteArray(4096)
        repeat(HELLO_ATTEMPTS) {
            udp.send(DatagramPacket(hello, hello.size))
            try {
                val packet = DatagramPacket(buffer, buffer.size)
                udp.receive(packet)
                if (packet.length > 0) return buffer.copyOf(packet.length)
            } catch (e: SocketTimeoutException) {
                // Send HELLO again
            }
        }
        return null
    }

    private fun startTunnel(udp: DatagramSocket) {
        startForeground(NOTIFICATION_ID, Notification.Builder(this, AndroidCompat.VPN_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("DNS VPN connected")
            .setOngoing(true)
            .build())
        val tun = Builder()
            .setSession("DNS VPN")
            .addAddress(InetAddress.getByAddress(TUN_ADDRESS), 24)
            .addDnsServer(InetAddress.getByAddress(DNS_ADDRESS))
            .addRoute(InetAddress.getByAddress(DNS_ADDRESS), 32)
            .establish()
        if (tun == null) {
            log("The VPN interface could not be established")
            disconnect(null)
            return
        }
        vpnInterface = tun
        isRunning = true
        udp.soTimeout = 0
        log("Connected; account expires at ${expiresAtEpochMs.toLong()}, up to $maxDevices devices")
        Thread { readInterface(tun, udp) }.start()
        Thread { readServer(tun, udp) }.start()
    }

    /** Sends the payload of each IPv4/UDP packet to the virtual DNS server as a DNS datagram. */
    private fun readInterface(tun: ParcelFileDescriptor, udp: DatagramSocket) {
        val input = FileInputStream(tun.fileDescriptor)
        val packet = ByteArray(32767)
        try {
            while (isRunning) {
                val length = input.read(packet)
                if (length < 0) break
                val headerLength = (packet[0].toInt() and 0x0F) * 4
                if (length < headerLength + 8 + 12) continue
                if ((packet[0].toInt() shr 4) != 4 || packet[9].toInt() != 17) continue
                if (!packet.copyOfRange(16, 20).contentEquals(DNS_ADDRESS)) continue
                if (readShort(packet, headerLength + 2) != DNS_PORT) continue
                val query = packet.copyOfRange(headerLength + 8, length)
                pending[readShort(query, 0)] = Pair(packet.copyOfRange(12, 16), readShort(packet, headerLength))
                val datagram = byteArrayOf(TYPE_DNS) + query
                udp.send(DatagramPacket(datagram, datagram.size))
                bytesSent += query.size
            }
        } catch (e: Exception) {
            // The interface or the socket was closed
        }
    }

    /** Writes each DNS answer back as an IPv4/UDP packet from the virtual DNS server. */
    private fun readServer(tun: ParcelFileDescriptor, udp: DatagramSocket) {
        val output = FileOutputStream(tun.fileDescriptor)
        val buffer = ByteArray(65535)
        try {
            while (isRunning) {
                val datagram = DatagramPacket(buffer, buffer.size)
                udp.receive(datagram)
                if (datagram.length < 13 || buffer[0] != TYPE_DNS) continue
                val answer = buffer.copyOfRange(1, datagram.length)
                val (address, port) = pending.remove(readShort(answer, 0)) ?: continue
                output.write(ipv4Udp(DNS_ADDRESS, DNS_PORT, address, port, answer))
                bytesReceived += answer.size
            }
        } catch (e: Exception) {
            // The interface or the socket was closed
        }
    }

    private fun readShort(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private fun ipv4Udp(source: ByteArray, sourcePort: Int, destination: ByteArray, destinationPort: Int, payload: ByteArray): ByteArray {
        val packet = ByteArray(28 + payload.size)
        fun putShort(offset: Int, value: Int) {
            packet[offset] = (value shr 8).toByte()
            packet[offset + 1] = value.toByte()
        }
        packet[0] = 0x45
        putShort(2, packet.size)
        packet[8] = 64
        packet[9] = 17
        source.copyInto(packet, 12)
        destination.copyInto(packet, 16)
        var sum = 0
        for (i in 0 until 20 step 2) sum += readShort(packet, i)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        putShort(10, sum.inv() and 0xFFFF)
        putShort(20, sourcePort)
        putShort(22, destinationPort)
        putShort(24, 8 + payload.size)
        // A zero UDP checksum means none was computed, which IPv4 allows
        payload.copyInto(packet, 28)
        return packet
    }

    /** Closes the interface and the socket and stops the service; logs the line if one is given. */
    private fun disconnect(line: String?) {
        release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        line?.let { log(it) }
    }

    @Synchronized
    private fun release() {
        isRunning = false
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            // Already closed
        }
        vpnInterface = null
        socket?.close()
        socket = null
        pending.clear()
    }

    override fun onRevoke() {
        disconnect("Disconnected: the VPN was revoked")
    }
}
