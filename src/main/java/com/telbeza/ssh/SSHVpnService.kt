package com.telbeza.ssh

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.AndroidCompat
import com.telbeza.vpn.Tun2Socks
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The VPN that routes the device through the SSH session's SOCKS5 server, with Tun2Socks as its
 * engine. The app itself and the excluded apps stay outside it, so the SSH session never loops
 * through it.
 */
class SSHVpnService : VpnService() {

    companion object {
        private const val NOTIFICATION_ID = 1
        // Address and MTU of the tunnel, as Tun2Socks' configuration gives them
        private const val TUN_ADDRESS = "10.0.0.2"
        private const val TUN_MTU = 1400
        private val DNS_SERVERS = arrayOf("1.1.1.1", "8.8.8.8")

        @Volatile
        var instance: SSHVpnService? = null

        val isRunning = AtomicBoolean(false)

        @Volatile
        var bytesReceived: Long = 0

        @Volatile
        var bytesSent: Long = 0

        @Volatile
        var cumulativeBytesReceived: Long = 0

        @Volatile
        var cumulativeBytesSent: Long = 0

        @Volatile
        var isUserInitiatedDisconnect = false

        @Volatile
        var killSwitchEnabled = false

        @Volatile
        var isKillSwitchActive = false

        /** Tears the running service down at once. */
        fun forceCleanup() {
            instance?.forceCleanup()
        }
    }

    private var vpnInterface: ParcelFileDescriptor? = null
    private var tun2Socks: Tun2Socks? = null
    private var counters: ScheduledExecutorService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START" -> start(intent.getIntExtra("socksPort", 1080), intent.getStringExtra("sshServerHost"))
            "STOP" -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start(socksPort: Int, serverHost: String?) {
        startForeground(NOTIFICATION_ID, buildNotification(serverHost))
        releaseTunnel()
        vpnInterface?.close()
        vpnInterface = null
        isKillSwitchActive = false

        val established = buildInterface()
        if (established == null) {
            forceCleanup()
            return
        }
        vpnInterface = established
        tun2Socks = Tun2Socks(this, established, "127.0.0.1", socksPort).also { it.start() }
        instance = this
        isRunning.set(true)
        counters = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleAtFixedRate(::updateCounters, 0, 1, TimeUnit.SECONDS)
        }
    }

    private fun buildInterface(): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession("SSH VPN")
            .setMtu(TUN_MTU)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        DNS_SERVERS.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        builder.addDisallowedApplication(packageName)
        val excluded = getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getString("excluded_apps", null)
        excluded?.split(",")?.filter { it.isNotEmpty() && it != packageName }?.forEach {
            try {
                builder.addDisallowedApplication(it)
            } catch (e: PackageManager.NameNotFoundException) {
                // An excluded app that is no longer installed has nothing to route
            }
        }
        return builder.establish()
    }

    /** Counters are the cumulative values plus what the running tunnel reports. */
    private fun updateCounters() {
        val stats = tun2Socks?.takeIf { it.isRunning() }?.getStats()
        bytesSent = cumulativeBytesSent + (stats?.get(2) ?: 0)
        bytesReceived = cumulativeBytesReceived + (stats?.get(3) ?: 0)
    }

    /**
     * A stop the user did not ask for keeps the interface up with nothing behind it while the
     * kill switch is on, so no traffic leaves outside the tunnel.
     */
    private fun stop() {
        if (!isUserInitiatedDisconnect && killSwitchEnabled && vpnInterface != null) {
            releaseTunnel()
            isKillSwitchActive = true
        } else {
            forceCleanup()
        }
    }

    private fun releaseTunnel() {
        counters?.shutdownNow()
        counters = null
        tun2Socks?.stop()
        tun2Socks = null
    }

    fun forceCleanup() {
        releaseTunnel()
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            // Already closed
        }
        vpnInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        isRunning.set(false)
        isKillSwitchActive = false
        if (instance === this) instance = null
    }

    override fun onRevoke() {
        forceCleanup()
    }

    override fun onDestroy() {
        if (vpnInterface != null) forceCleanup()
        super.onDestroy()
    }

    private fun buildNotification(serverHost: String?): Notification =
        Notification.Builder(this, AndroidCompat.VPN_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("VPN connected")
            .setContentText("Routing through ${serverHost ?: "SSH server"}")
            .setOngoing(true)
            .build()
}
