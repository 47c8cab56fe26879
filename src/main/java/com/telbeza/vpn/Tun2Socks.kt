package com.telbeza.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * tun2socks: Creates and manages hev-socks5-tunnel for routing TUN traffic through SOCKS5
 */
class Tun2Socks(
    private val vpnService: VpnService,
    private val vpnInterface: ParcelFileDescriptor,
    private val socksHost: String = "127.0.0.1",
    private val socksPort: Int = 1080,
    private val udpgwHost: String = "127.0.0.1",
    private val udpgwPort: Int = 7300
) {

    companion object {
        private const val TAG = "Tun2Socks"
        private const val TUNNEL_MTU = 1400

        private fun runMonitor(socks: Tun2Socks) {
            // The monitor checks once a second for as long as the tunnel runs.
            while (socks.running.get()) {
                Thread.sleep(1000)

                if (!socks.jni.isRunning()) {
                    // Clears the flag when the native tunnel has exited on its own, so start() can
                    // run again without calling stop() first.
                    socks.running.set(false)
                    break
                }
            }
        }
    }

    private val jni = Tun2SocksJNI()
    private val running = AtomicBoolean(false)

    private fun createConfig(): String {
        return """
tunnel:
  mtu: $TUNNEL_MTU
  ipv4: 10.0.0.2

socks5:
  port: $socksPort
  address: $socksHost
  udp: 'tcp'

misc:
  task-stack-size: 81920
  connect-timeout: 5000
  read-write-timeout: 60000
  log-level: warn
  limit-nofile: 65535
""".trimIndent()
    }

    /**
     * Get tunnel statistics
     * @return counters reported by the native tunnel (tx packets, rx packets, tx bytes, rx bytes),
     * or null
     */
    fun getStats(): LongArray? = jni.getStats()
    fun isRunning(): Boolean = running.get() && jni.isRunning()

    fun start() {
        // getAndSet makes concurrent or repeated start() calls no-ops while a start is in progress
        // or the tunnel is up.
        if (running.getAndSet(true)) return

        try {
            // Find native library
            val nativeLibDir = vpnService.applicationInfo.nativeLibraryDir

            val libPath = "$nativeLibDir/libhev-socks5-tunnel.so"
            val libFile = File(libPath)
            // Without the tunnel library there is nothing to load, so the flag is reset and start
            // returns quietly.
            if (!libFile.exists()) {
                running.set(false)
                return
            }

            val fd = vpnInterface.fd
            val config = createConfig()

            // The raw TUN fd is handed to native code; vpnInterface must stay open for as long as
            // the tunnel runs.
            val success = jni.start(libPath, config, fd)

            if (success) {
                // Monitor in background
                Thread {
                    runMonitor(this@Tun2Socks)
                }.start()
            } else {
                running.set(false)
            }
        } catch (e: Exception) {
            running.set(false)
        }
    }

    fun stop() {
        // Only the call that flips running from true to false calls jni.stop(), so repeated stop()
        // calls are harmless.
        if (!running.getAndSet(false)) return

        try {
            jni.stop()
            // Gives the native tunnel a short pause to wind down before returning.
            Thread.sleep(100)

        } catch (e: Exception) {
            // ignore
        }
    }
}
