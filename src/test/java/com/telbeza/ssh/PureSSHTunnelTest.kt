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
import java.net.Socket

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
        tunnel.stop()
        session.disconnect()
        sshServer.stop(true)
        echo.close()
    }
}
