package com.telbeza.ssh

import android.content.Intent
import com.telbeza.Host
import com.telbeza.TunDevice
import com.telbeza.startSshServer
import com.telbeza.waitUntilFree
import org.apache.sshd.server.SshServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSHVpnServiceTest {
    private lateinit var sshServer: SshServer
    private lateinit var host: Host

    @Before
    fun setUp() {
        sshServer = startSshServer()
        host = Host()
        host.vpnConsent = true
        host.call("SSHModule", "prepareVpn")
        connect()
    }

    @After
    fun tearDown() {
        host.call("SSHModule", "disconnect")
        waitUntilFree(host, 1080)
        SSHVpnService.killSwitchEnabled = false
        TunDevice.reset()
        sshServer.stop(true)
    }

    private fun connect() = assertNull(host.call("SSHModule", "connect", "127.0.0.1", sshServer.port, "user", "secret").code)

    private fun startVpn(): SSHVpnService {
        assertEquals(true, host.call("SSHModule", "startVpn").value)
        return host.service(SSHVpnService::class.java)!!
    }

    @Test
    fun startRoutesAllButTheAppAndExcludedAppsAndStopTearsDown() {
        host.call("SSHModule", "setExcludedApps", listOf("org.example.bank"))
        val service = startVpn()
        assertEquals(listOf(service.packageName, "org.example.bank"), TunDevice.disallowedApps)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("vpn_service_channel", notification.channelId)
        assertSame(service, SSHVpnService.instance)
        assertEquals(true, host.call("SSHModule", "isVpnRunning").value)

        assertEquals(true, host.call("SSHModule", "stopVpn").value)
        assertFalse(SSHVpnService.isRunning.get())
        assertNull(SSHVpnService.instance)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(false, host.call("SSHModule", "isVpnRunning").value)
    }

    @Test
    fun stopThatTheUserDidNotAskForKeepsTheInterfaceWhileTheKillSwitchIsOn() {
        host.call("SSHModule", "setKillSwitch", true)
        val service = startVpn()
        service.onStartCommand(Intent("STOP"), 0, 2)
        assertTrue(SSHVpnService.isKillSwitchActive)
        assertTrue(SSHVpnService.isRunning.get())
        assertFalse(shadowOf(service).isStoppedBySelf)

        connect()
        assertFalse(SSHVpnService.isKillSwitchActive)
        assertFalse(SSHVpnService.isRunning.get())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stopAskedByTheUserTearsDownEvenWithTheKillSwitch() {
        host.call("SSHModule", "setKillSwitch", true)
        val service = startVpn()
        SSHVpnService.isUserInitiatedDisconnect = true
        service.onStartCommand(Intent("STOP"), 0, 2)
        assertFalse(SSHVpnService.isKillSwitchActive)
        assertFalse(SSHVpnService.isRunning.get())
        assertNull(SSHVpnService.instance)
    }

    @Test
    fun tunnelReadsTheInterfaceForTheSocksPortAndCountsOnTopOfTheCumulativeValues() {
        SSHVpnService.cumulativeBytesSent = 300
        startVpn()
        val tunnel = TunDevice.tunnel!!
        assertTrue(tunnel.config!!.contains("port: 1080"))
        TunDevice.write(ByteArray(60).also { it[0] = 0x45; it[3] = 60 })
        host.waitFor { (host.call("SSHModule", "getConnectionStats").value as Map<*, *>)["bytesSent"] == 360.0 }

        assertEquals(true, host.call("SSHModule", "stopVpn").value)
        assertFalse(tunnel.isRunning())
    }
}
