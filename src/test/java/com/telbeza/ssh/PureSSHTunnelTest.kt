package com.telbeza.ssh

import com.telbeza.freePort
import com.telbeza.openSession
import com.telbeza.startEchoServer
import com.telbeza.startSshServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PureSSHTunnelTest {
    @Test
    fun forwardsToTheSixByteDestinationThroughTheSession() {
        val sshServer = startSshServer()
        val session = openSession(sshServer)
        val echo = startEchoServer()
        val port = freePort()
        val tunnel = PureSSHTunnel(session, port)
        assertTrue(tunnel.start())
        Socket("127.0.0.1", port).use {
            it.getOutputStream().write(byteArrayOf(127, 0, 0, 1) + Socks5ServerTest.short(echo.localPort))
            it.getOutputStream().write("tunnel".toByteArray())
            assertEquals("tunnel", String(ByteArray(6).also { b -> DataInputStream(it.getInputStream()).readFully(b) }))
        }
        // A client that only downloads is not cut off by the 60 s limit on the header
        val remote = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread {
            remote.accept().use {
                it.getOutputStream().write(1)
                Thread.sleep(61_000)
                it.getOutputStream().write(2)
            }
        }
        Socket("127.0.0.1", port).use {
            it.getOutputStream().write(byteArrayOf(127, 0, 0, 1) + Socks5ServerTest.short(remote.localPort))
            assertEquals(listOf(1, 2, -1), List(3) { _ -> it.getInputStream().read() })
        }
        remote.close()
        tunnel.stop()
        session.disconnect()
        sshServer.stop(true)
        echo.close()
    }
}
