package com.telbeza.dnsvpn

import com.facebook.react.bridge.JavaOnlyMap
import com.telbeza.Host
import com.telbeza.TunDevice
import dnsvpnserver.DnsVpnServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DnsVpnTest {
    private val server = DnsVpnServer(0, "key", 1_900_000_000_000, 3, "Welcome")
    private lateinit var host: Host

    @Before
    fun setUp() {
        thread(isDaemon = true) { server.run() }
        host = Host()
    }

    @After
    fun tearDown() {
        host.call("DnsVpnModule", "stopDnsVpn")
        TunDevice.reset()
        server.close()
    }

    private fun start(psk: String) = host.call("DnsVpnModule", "startDnsVpn", "127.0.0.1", server.port, psk)

    private fun logs() = host.events.filter { it.first == "DnsVpnLog" }.map { it.second as String }

    private fun states() = host.events.filter { it.first == "DnsVpnStateChanged" }.map { (it.second as JavaOnlyMap)["state"] }

    @Test
    fun connectedServiceAnswersDnsQueriesThroughTheServer() {
        host.vpnConsent = true
        assertEquals(true, host.call("DnsVpnModule", "prepareVpn").value)
        assertEquals(true, start("key").value)
        host.waitFor { DnsVpnService.isRunning }
        val stats = host.call("DnsVpnModule", "getStats").value as JavaOnlyMap
        assertEquals(1.9e12, stats["expiresAtEpochMs"])
        assertEquals(3, stats["maxDevices"])
        assertEquals("Welcome", stats["announcement"])
        assertTrue(logs().any { it.startsWith("Connected") })

        val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9) + "localhost".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)
        TunDevice.write(ipv4Udp(byteArrayOf(10, 53, 0, 2), 40000, byteArrayOf(10, 53, 0, 1), 53, query))
        val answer = TunDevice.readIpv4()
        assertArrayEquals(byteArrayOf(10, 53, 0, 1), answer.copyOfRange(12, 16))
        assertArrayEquals(byteArrayOf(10, 53, 0, 2), answer.copyOfRange(16, 20))
        assertEquals(0xFFFF, checksum(answer.copyOfRange(0, 20)))
        assertEquals(40000, short(answer, 22))
        assertArrayEquals(byteArrayOf(0x12, 0x34), answer.copyOfRange(28, 30))
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), answer.copyOfRange(answer.size - 4, answer.size))
        host.waitFor { DnsVpnService.bytesReceived == answer.size - 28.0 }
        assertEquals(query.size.toDouble(), DnsVpnService.bytesSent, 0.0)

        assertEquals(true, host.call("DnsVpnModule", "stopDnsVpn").value)
        assertEquals("disconnected", states().last())
        assertFalse(DnsVpnService.isRunning)
        assertTrue(shadowOf(host.service(DnsVpnService::class.java)).isStoppedBySelf)
    }

    @Test
    fun aWrongKeyIsRefused() {
        host.vpnConsent = true
        host.call("DnsVpnModule", "prepareVpn")
        assertEquals(true, start("wrong").value)
        host.waitFor { logs().any { it.startsWith("Refused") } }
        assertFalse(DnsVpnService.isRunning)
    }

    @Test
    fun startNeedsArgumentsAndConsent() {
        assertEquals("BAD_ARGS", host.call("DnsVpnModule", "startDnsVpn", "", server.port, "key").code)
        assertEquals("BAD_ARGS", host.call("DnsVpnModule", "startDnsVpn", "127.0.0.1", 0, "key").code)
        assertEquals("BAD_ARGS", host.call("DnsVpnModule", "startDnsVpn", "127.0.0.1", server.port, "").code)
        assertEquals("NO_PERMISSION", start("key").code)
        host.vpnConsent = false
        assertEquals(false, host.call("DnsVpnModule", "prepareVpn").value)
    }

    @Test
    fun theNativeLibraryIsAbsent() {
        assertEquals("NATIVE_ERR", host.call("DnsVpnModule", "getApiHost").code)
        assertEquals(0, host.call("DnsVpnModule", "verifyAppSignature").value)
    }

    private fun short(bytes: ByteArray, offset: Int) =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private fun checksum(header: ByteArray): Int {
        var sum = (0 until 20 step 2).sumOf { short(header, it) }
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum
    }

    private fun ipv4Udp(source: ByteArray, sourcePort: Int, destination: ByteArray, destinationPort: Int, payload: ByteArray): ByteArray {
        val length = 28 + payload.size
        val udpLength = 8 + payload.size
        return byteArrayOf(0x45, 0, (length shr 8).toByte(), length.toByte(), 0, 0, 0, 0, 64, 17, 0, 0) +
            source + destination +
            byteArrayOf((sourcePort shr 8).toByte(), sourcePort.toByte(), 0, destinationPort.toByte(),
                (udpLength shr 8).toByte(), udpLength.toByte(), 0, 0) + payload
    }
}
