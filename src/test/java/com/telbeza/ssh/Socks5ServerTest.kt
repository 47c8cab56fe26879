package com.telbeza.ssh

import com.jcraft.jsch.Session
import com.telbeza.freePort
import com.telbeza.openSession
import com.telbeza.startEchoServer
import com.telbeza.startSshServer
import org.apache.sshd.server.SshServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

class Socks5ServerTest {
    private lateinit var sshServer: SshServer
    private lateinit var session: Session
    private lateinit var echo: ServerSocket
    private lateinit var socks: Socks5Server
    private val socksPort = freePort()
    private val udpgwPort = freePort()

    @Before
    fun setUp() {
        sshServer = startSshServer()
        session = openSession(sshServer)
        echo = startEchoServer()
        socks = Socks5Server(session, socksPort, udpgwPort, udpgwPort, udpgwPort)
        assertTrue(socks.start())
    }

    @After
    fun tearDown() {
        socks.stop()
        session.disconnect()
        sshServer.stop(true)
        echo.close()
    }

    private class Client(port: Int) : AutoCloseable {
        val socket = Socket("127.0.0.1", port).apply { soTimeout = 10_000 }
        val out: OutputStream = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())

        fun read(n: Int) = ByteArray(n).also { input.readFully(it) }

        /** Greets, then sends a request: command, IPv4 address, port; returns the reply code. */
        fun request(command: Int, address: ByteArray, port: Int): Int {
            out.write(byteArrayOf(5, 1, 0))
            assertArrayEquals(byteArrayOf(5, 0), read(2))
            out.write(byteArrayOf(5, command.toByte(), 0, 1) + address + short(port))
            return read(10)[1].toInt()
        }

        override fun close() = socket.close()
    }

    @Test
    fun wrongVersionClosesAndBindIsRefused() {
        Client(socksPort).use {
            it.out.write(byteArrayOf(4, 1, 0))
            assertEquals(-1, it.input.read())
        }
        Client(socksPort).use { assertEquals(1, it.request(2, LOOPBACK, echo.localPort)) }
    }

    @Test
    fun aDestinationThatFailedThreeTimesIsRefusedAtOnce() {
        val closed = freePort()
        repeat(3) {
            val started = System.currentTimeMillis()
            Client(socksPort).use { assertEquals(4, it.request(1, LOOPBACK, closed)) }
            assertTrue(System.currentTimeMillis() - started >= 600)
        }
        val started = System.currentTimeMillis()
        Client(socksPort).use { assertEquals(4, it.request(1, LOOPBACK, closed)) }
        assertTrue(System.currentTimeMillis() - started < 400)
    }

    @Test
    fun fwdUdpFramesDatagramsForTheUdpgwPeerAndBack() {
        val udpgw = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        session.setPortForwardingL(udpgwPort, "127.0.0.1", udpgw.localPort)
        Client(socksPort).use { client ->
            assertEquals(0, client.request(5, byteArrayOf(0, 0, 0, 0), 0))
            val dns = byteArrayOf(8, 8, 4, 4)
            client.out.write(short(3) + byteArrayOf(10, 1) + dns + short(53) + "abc".toByteArray())

            udpgw.accept().use { peer ->
                val input = DataInputStream(peer.getInputStream())
                assertArrayEquals(byteArrayOf(9, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0), ByteArray(11).also { input.readFully(it) })
                // length 12 (LE), flags REBIND|DNS, connection 1 (LE), address, port, payload
                val expected = byteArrayOf(12, 0, 6, 1, 0) + dns + short(53) + "abc".toByteArray()
                assertArrayEquals(expected, ByteArray(expected.size).also { input.readFully(it) })

                peer.getOutputStream().write(byteArrayOf(11, 0, 0, 1, 0) + dns + short(53) + "xy".toByteArray())
                assertArrayEquals(short(2) + byteArrayOf(10, 1) + dns + short(53) + "xy".toByteArray(), client.read(12))
            }
        }
        udpgw.close()
    }

    @Test
    fun udpAssociateCarriesADatagramToATcpDestinationAndBack() {
        Client(socksPort).use { client ->
            assertEquals(0, client.request(3, byteArrayOf(0, 0, 0, 0), 0))
            val header = byteArrayOf(0, 0, 0, 1) + LOOPBACK + short(echo.localPort)
            client.out.write(header + short(4) + "ping".toByteArray())
            assertArrayEquals(header + short(4) + "ping".toByteArray(), client.read(16))

            // A domain is answered as the datagram named it
            val named = byteArrayOf(0, 0, 0, 3, 9) + "localhost".toByteArray() + short(echo.localPort)
            client.out.write(named + short(4) + "pong".toByteArray())
            assertArrayEquals(named + short(4) + "pong".toByteArray(), client.read(named.size + 6))
        }
    }

    @Test
    fun aClientThatGoesAwayEndsTheRemoteConnection() {
        val remote = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        // closed after the reply: EOF reaches the remote side
        Client(socksPort).use { assertEquals(0, it.request(1, LOOPBACK, remote.localPort)) }
        remote.accept().use { peer ->
            peer.soTimeout = 10_000
            assertEquals(-1, peer.getInputStream().read())
        }
        // reset before the reply: the channel that was opened is let go
        Client(socksPort).use {
            it.out.write(byteArrayOf(5, 1, 0))
            it.read(2)
            it.out.write(byteArrayOf(5, 1, 0, 1) + LOOPBACK + short(remote.localPort))
            it.socket.setSoLinger(true, 0)
        }
        remote.accept().use { peer ->
            peer.soTimeout = 10_000
            assertEquals(-1, peer.getInputStream().read())
        }
        remote.close()
    }

    companion object {
        private val LOOPBACK = byteArrayOf(127, 0, 0, 1)

        fun short(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
    }
}
