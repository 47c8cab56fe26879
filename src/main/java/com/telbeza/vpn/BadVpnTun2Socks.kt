/*
 * Runs a native tun2socks executable that forwards traffic from the VPN's TUN descriptor to a
 * SOCKS5 endpoint and a UDP gateway address. start copies the executable matching the device ABI
 * out of the app assets, then passes its path, the descriptor and fixed interface settings to the
 * JNI layer, then starts a watcher thread. One AtomicBoolean is shared by start, stop, the watcher
 * and isRunning, and every failed start clears it.
 */
package com.telbeza.vpn

import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BadVPN Tun2Socks - Using badvpn-tun2socks binary via JNI.
 */
class BadVpnTun2Socks(
    private val vpnService: VpnService,
    private val vpnInterface: ParcelFileDescriptor,
    private val socksHost: String = "127.0.0.1",
    private val socksPort: Int = 1080,
    private val udpgwHost: String = "127.0.0.1",
    private val udpgwPort: Int = 7300
) {
    companion object {
        private const val TAG = "BadVpnTun2Socks"
        private const val TUNNEL_MTU = 1280
        private const val TUN_IP = "10.0.0.2"
        private const val TUN_NETMASK = "255.255.255.0"
        /**
         * The extracted file always gets this one name, whatever ABI it was built for.
         */
        private const val BADVPN_BINARY = "badvpn-tun2socks"
    }
    
    private val jni = Tun2SocksJNI()
    /**
     * start sets this before doing any work; stop, each failed start and the watcher clear it.
     */
    private val isRunning = AtomicBoolean(false)
    
    fun start(): Boolean {
        // Checking and claiming in one step means a repeated or concurrent call returns true
        // without launching a second process.
        if (isRunning.getAndSet(true)) {
            Log.w(TAG, "Already running")
            return true
        }
        
        Log.i(TAG, "=== Starting BadVPN Tun2Socks ===")
        Log.i(TAG, "SOCKS5: $socksHost:$socksPort")
        Log.i(TAG, "UDPGW: $udpgwHost:$udpgwPort")
        
        try {
            val tunFd = vpnInterface.fd
            Log.i(TAG, "TUN FD: $tunFd")
            
            // Extract badvpn binary
            val binaryPath = extractBinary()
            if (binaryPath == null) {
                Log.e(TAG, "Failed to extract badvpn binary")
                isRunning.set(false)
                return false
            }
            
            // Start badvpn binary
            val socks5 = "$socksHost:$socksPort"
            val udpgw = "$udpgwHost:$udpgwPort"
            
            val started = jni.startBadvpnBinary(
                binaryPath, tunFd, TUNNEL_MTU,
                socks5, udpgw, TUN_IP, TUN_NETMASK
            )
            
            if (started) {
                Log.i(TAG, "=== BadVPN started successfully ===")
                startMonitor()
                return true
            } else {
                Log.e(TAG, "Failed to start badvpn")
                isRunning.set(false)
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Start failed: ${e.message}", e)
            isRunning.set(false)
            return false
        }
    }
    
    private fun extractBinary(): String? {
        return try {
            val context: Context = vpnService.applicationContext
            
            // Detect ABI
            val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
            // Order matters because "arm64-v8a" also contains "arm" and "x86_64" contains "x86",
            // so the more specific checks come first; "armeabi-v7a" gets the arm build, and an
            // unmatched ABI falls back to arm64.
            val binaryName = when {
                abi.contains("arm64") -> "badvpn-tun2socks-arm64"
                abi.contains("arm") -> "badvpn-tun2socks-arm"
                abi.contains("x86_64") -> "badvpn-tun2socks-x86_64"
                abi.contains("x86") -> "badvpn-tun2socks-x86"
                else -> "badvpn-tun2socks-arm64"
            }
            
            val assetPath = "bin/$binaryName"
            val binaryFile = File(context.filesDir, BADVPN_BINARY)
            
            // The binary is copied again when the file there differs in size from the asset, as
            // one cut short by a failed copy or left by an earlier asset does; an asset whose size
            // can't be read is always copied.
            val assetLength = try { context.assets.openFd(assetPath).use { it.length } } catch (e: Exception) { -1L }
            if (!binaryFile.exists() || binaryFile.length() != assetLength) {
                Log.i(TAG, "Extracting $assetPath")
                context.assets.open(assetPath).use { input ->
                    FileOutputStream(binaryFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // Passing false for ownerOnly sets the execute bit for all users, not only the
                // app's.
                binaryFile.setExecutable(true, false)
            }
            
            // This path is returned even when nothing was copied, so a file from an earlier run is
            // reused.
            binaryFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Extract failed: ${e.message}", e)
            null
        }
    }
    
    private fun startMonitor() {
        Thread {
            var seconds = 0
            // Polls once a second; after 3600 polls the thread ends without clearing the flag, so
            // a later exit shows only through isRunning().
            while (isRunning.get() && seconds < 3600) {
                Thread.sleep(1000)
                seconds++
                if (!jni.isBadvpnBinaryRunning()) {
                    Log.w(TAG, "BadVPN stopped after $seconds seconds")
                    // Once the flag is cleared here, stop() returns early and never calls the
                    // native stop.
                    isRunning.set(false)
                    break
                }
            }
        }.start()
    }
    
    fun stop() {
        if (!isRunning.getAndSet(false)) return
        
        Log.i(TAG, "Stopping BadVPN")
        try {
            jni.stopBadvpnBinary()
        } catch (e: Exception) {
            Log.e(TAG, "Stop error: ${e.message}")
        }
    }
    
    fun isRunning(): Boolean {
        // Reports false once the process has exited, even while the flag is still set.
        return isRunning.get() && jni.isBadvpnBinaryRunning()
    }
}
