package com.telbeza.ssh

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.telbeza.Host
import com.telbeza.freePort
import com.telbeza.startEchoServer
import com.telbeza.startSshServer
import com.telbeza.waitUntilFree
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SSHModuleTest {
    private lateinit var sshServer: SshServer
    private lateinit var echo: ServerSocket
    private lateinit var host: Host

    @Before
    fun setUp() {
        sshServer = startSshServer()
        echo = startEchoServer()
        host = Host()
    }

    @After
    fun tearDown() {
        host.call("SSHModule", "disconnect")
        waitUntilFree(host, 1080)
        sshServer.stop(true)
        echo.close()
    }

    private fun connect(password: String = "secret") =
        host.call("SSHModule", "connect", "127.0.0.1", sshServer.port, "user", password)

    private fun statusEvents() = host.events.filter { it.first == "SSHStatusUpdate" }
        .map { (it.second as JavaOnlyMap)["status"] }

    @Test
    fun connectTunnelsThroughSocksAndDisconnectFreesThePort() {
        val connected = connect().value as JavaOnlyMap
        assertEquals(true, connected["success"])
        assertEquals(1080, connected["port"])
        assertTrue(connected.containsKey("latency"))
        host.waitFor { "connected" in statusEvents() }
        assertEquals(listOf("connecting", "connected"), statusEvents().filter { it != "alive" }.take(2))

        assertEquals("hello", socksEcho(byteArrayOf(1, 127, 0, 0, 1), "hello"))
        assertEquals("world!", socksEcho(byteArrayOf(3, 9) + "localhost".toByteArray(), "world!"))
        host.waitFor {
            val status = host.call("SSHModule", "getStatus").value as JavaOnlyMap
            status["bytesReceived"] == 11.0 && status["bytesSent"] == 11.0 && status["isConnected"] == true
        }
        val stats = host.call("SSHModule", "getConnectionStats").value as JavaOnlyMap
        assertEquals(11.0, stats["bytesReceived"])

        assertEquals(true, host.call("SSHModule", "disconnect").value)
        assertEquals("disconnected", statusEvents().last())
        waitUntilFree(host, 1080)
    }

    @Test
    fun wrongPasswordRejectsAndReportsReconnectFailed() {
        val result = connect("wrong")
        assertEquals("CONNECT_ERROR", result.code)
        assertTrue(host.events.any { it.first == "SSHReconnectFailed" })
        assertEquals("error", statusEvents().last())
    }

    @Test
    fun executeCommandNeedsASessionAndReturnsTheOutput() {
        assertEquals("NOT_CONNECTED", host.call("SSHModule", "executeCommand", "echo hi").code)
        connect()
        assertEquals("hi\n", host.call("SSHModule", "executeCommand", "echo hi").value)
    }

    @Test
    fun testConnectionAndPingTellTheServerState() {
        val ok = host.call("SSHModule", "testConnection", "127.0.0.1", sshServer.port, "user", "secret").value as JavaOnlyMap
        assertEquals(true, ok["success"])
        val denied = host.call("SSHModule", "testConnection", "127.0.0.1", sshServer.port, "user", "bad").value as JavaOnlyMap
        assertEquals("AUTH_FAILED", firstStep(denied)["errorCode"])
        val closed = freePort()
        val refused = host.call("SSHModule", "testConnection", "127.0.0.1", closed, "user", "secret").value as JavaOnlyMap
        assertEquals(false, refused["success"])
        assertEquals("CONNECTION_REFUSED", firstStep(refused)["errorCode"])

        val ping = host.call("SSHModule", "pingServer", "127.0.0.1", sshServer.port).value as JavaOnlyMap
        assertEquals("TCP", ping["method"])
        assertEquals("PING_FAILED", host.call("SSHModule", "pingServer", "127.0.0.1", closed).code)
    }

    @Test
    fun prepareVpnAsksForConsentOnceAndStartVpnNeedsTheProxy() {
        assertEquals("NO_SOCKS", host.call("SSHModule", "startVpn").code)
        host.vpnConsent = false
        assertEquals(false, host.call("SSHModule", "prepareVpn").value)
        host.vpnConsent = true
        assertEquals(true, host.call("SSHModule", "prepareVpn").value)
        host.vpnConsent = null
        assertEquals(true, host.call("SSHModule", "prepareVpn").value)
    }

    @Test
    fun settingsAreKeptAndInstalledAppsListed() {
        assertEquals(true, host.call("SSHModule", "setExcludedApps", listOf("com.a", "com.b")).value)
        assertEquals(listOf("com.a", "com.b"), host.call("SSHModule", "getExcludedApps").value)

        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        })
        val apps = JSONArray(host.call("SSHModule", "getInstalledApps").value as String)
        val browser = (0 until apps.length()).map { apps.getJSONObject(it) }
            .first { it.getString("packageName") == "org.example.browser" }
        assertTrue(browser.has("name"))
        assertTrue(browser.getString("icon").startsWith("data:image/png;base64,"))

        host.call("SSHModule", "setKillSwitch", true)
        assertEquals(true, host.call("SSHModule", "getKillSwitch").value)
        host.call("SSHModule", "setKillSwitch", false)
        assertEquals(false, host.call("SSHModule", "getKillSwitch").value)
    }

    @Test
    fun networkTypeChangeReconnectsAfterItsDebounceAndOtherUpdatesDoNot() {
        connect()
        val firstSession = sshServer.activeSessions.toSet()
        // What Android delivers on registering, then a signal update on the same Wi-Fi
        networkUpdate(NetworkCapabilities.TRANSPORT_WIFI)
        networkUpdate(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertFalse("reconnecting" in statusEvents())
        assertEquals(firstSession, sshServer.activeSessions.toSet())

        networkUpdate(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        host.waitFor { statusEvents().contains("vpn_started") }
        assertTrue(statusEvents().contains("reconnecting"))
        host.waitFor { sshServer.activeSessions.isNotEmpty() && sshServer.activeSessions.none { it in firstSession } }
        assertEquals("hello", socksEcho(byteArrayOf(1, 127, 0, 0, 1), "hello"))
    }

    @Test
    fun aReconnectWhoseProxyCannotStartClosesItsSession() {
        connect()
        networkUpdate(NetworkCapabilities.TRANSPORT_WIFI)
        networkUpdate(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        // The app lets go of 1080 to reconnect, and something else takes it
        var taken: ServerSocket? = null
        host.waitFor { taken = runCatching { takePort1080() }.getOrNull(); taken != null }
        host.waitFor { "reconnect_failed" in statusEvents() }
        host.waitFor { sshServer.activeSessions.isEmpty() }
        taken!!.close()
    }

    @Test
    fun sessionDroppedByTheServerIsFoundByTheKeepAliveAndReconnectedOnce() {
        connect()
        val firstSession = sshServer.activeSessions.single()
        // Logging in again takes 3 s, so a reconnect on the network's return overlaps the loop's
        val authenticator = sshServer.passwordAuthenticator
        sshServer.passwordAuthenticator = PasswordAuthenticator { user, password, session ->
            Thread.sleep(3000)
            authenticator.authenticate(user, password, session)
        }
        firstSession.close(true)
        // The keep-alive runs every 15 s
        host.waitFor(30_000) { "reconnecting" in statusEvents() }
        assertTrue(host.events.any { it.first == "SSHReconnectRequest" })
        networkCallback().onAvailable(ShadowNetwork.newInstance(1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        host.waitFor { "alive" in statusEvents().dropWhile { it != "reconnecting" } }
        Thread.sleep(4000)
        assertTrue(sshServer.activeSessions.size == 1 && firstSession !in sshServer.activeSessions)
        assertEquals("hello", socksEcho(byteArrayOf(1, 127, 0, 0, 1), "hello"))
    }

    private fun networkCallback() =
        shadowOf(host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks.single()

    private fun networkUpdate(transport: Int) = networkCallback().onCapabilitiesChanged(ShadowNetwork.newInstance(1),
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })

    private fun takePort1080() = ServerSocket(1080, 1, InetAddress.getByName("127.0.0.1"))

    private fun firstStep(result: JavaOnlyMap) = (result["steps"] as List<*>).first() as JavaOnlyMap

    /** A SOCKS5 CONNECT on 127.0.0.1:1080 to the echo server; returns what came back. */
    private fun socksEcho(address: ByteArray, text: String): String = Socket("127.0.0.1", 1080).use { socket ->
        val out = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())
        out.write(byteArrayOf(5, 1, 0))
        assertArrayEquals(byteArrayOf(5, 0), ByteArray(2).also { input.readFully(it) })
        out.write(byteArrayOf(5, 1, 0) + address + byteArrayOf((echo.localPort shr 8).toByte(), echo.localPort.toByte()))
        val reply = ByteArray(10).also { input.readFully(it) }
        assertEquals(0, reply[1].toInt())
        out.write(text.toByteArray())
        String(ByteArray(text.length).also { input.readFully(it) })
    }

}
