/*
 * Launches a native tun2socks executable as a child process that reads packets from the VPN TUN
 * device and forwards TCP to a SOCKS5 address and UDP to a UDPGW address. start() picks an asset
 * by the device's primary ABI, copies it into filesDir when it is absent or differs in size, and
 * marks it executable. It then spawns the binary with the TUN descriptor as its standard input.
 * Two reader threads log the child's stdout and stderr while it runs. start() and stop() share the
 * isRunning flag through atomic get-and-set, so a second start() returns true without spawning,
 * and stop() does nothing unless the flag is set.
 */
package com.telbeza.vpn

import android.content.Context
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * TUN2SOCKS EXECUTABLE - Starts badvpn-tun2socks as subprocess
 * 
 * This binary supports:
 * - SOCKS5 for TCP traffic
 * - UDPGW for UDP traffic (VoIP/QUIC)
 * - TUN device input
 * 
 * Key CLI arguments:
 *   --tunfd           TUN file descriptor
 *   --tunmtu          MTU for TUN device
 *   --socks-server-addr   SOCKS5 server (127.0.0.1:1080)
 *   --udpgw-remote-server-addr  UDPGW server (127.0.0.1:7300)
 *   --netif-ipaddr    IP address for interface
 *   --netif-netmask   Netmask for interface
 */
class Tun2SocksExecutable(
    private val context: Context,
    private val vpnService: VpnService,
    private val vpnInterface: ParcelFileDescriptor,
    private val socksHost: String = "127.0.0.1",
    private val socksPort: Int = 1080,
    private val udpgwHost: String = "127.0.0.1",
    private val udpgwPort: Int = 7300,
    private val mtu: Int = 1280
) {
    /**
     * Asset paths per ABI, and the single fixed name the copy takes in filesDir.
     */
    companion object {
        private const val TAG = "Tun2SocksExec"
        
        // APK android/app/src/main/assets/ structure:
        //   bin/badvpn-tun2socks-arm64   (arm64-v8a)
        //   bin/badvpn-tun2socks-arm     (armeabi-v7a)
        //   bin/badvpn-tun2socks-x86_64  (emulator x86_64)
        //   bin/badvpn-tun2socks-x86     (emulator x86)
        private const val ASSET_PATH_ARM64  = "bin/badvpn-tun2socks-arm64"
        private const val ASSET_PATH_ARM    = "bin/badvpn-tun2socks-arm"
        private const val ASSET_PATH_X86_64 = "bin/badvpn-tun2socks-x86_64"
        private const val ASSET_PATH_X86    = "bin/badvpn-tun2socks-x86"

        /**
         * Every ABI's binary is copied to this same name, so replacing an older file relies on the
         * size check in shouldUpdateBinary.
         */
        private const val BINARY_NAME = "badvpn-tun2socks"
    }
    
    /**
     * Set by start() and cleared by stop(); the reader threads reach it through process!!, so it
     * is assigned before they are created.
     */
    private var process: Process? = null
    private var outputThread: Thread? = null
    private var errorThread: Thread? = null
    
    /**
     * True from the start of start() until a failure path or stop() resets it; the reader threads
     * check it so they stay quiet about stream errors once stopping.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Counters reported by getStats() in the order declared here.
     */
    private val txPackets = AtomicLong(0)
    private val txBytes = AtomicLong(0)
    private val rxPackets = AtomicLong(0)
    private val rxBytes = AtomicLong(0)
    
    /**
     * Get appropriate asset path based on device ABI.
     */
    private fun getAssetPath(): String {
        // SUPPORTED_ABIS lists the device's ABIs in order of preference, so index 0 is the primary
        // one.
        val abi = Build.SUPPORTED_ABIS[0]
        Log.i(TAG, "Device ABI: $abi")

        // Order matters: "x86_64" also contains "x86", so its test has to come before the x86 one;
        // "x86_64" reaches its own branch while plain "x86" only matches the last test, and
        // "armeabi-v7a" contains "armeabi" but not "arm64".
        return when {
            abi.contains("arm64")  -> ASSET_PATH_ARM64
            abi.contains("armeabi") -> ASSET_PATH_ARM
            abi.contains("x86_64") -> ASSET_PATH_X86_64
            abi.contains("x86")    -> ASSET_PATH_X86
            else -> {
                Log.w(TAG, "Unknown ABI: $abi, defaulting to arm64")
                ASSET_PATH_ARM64
            }
        }
    }
    
    /**
     * Copy binary from assets to app's internal storage
     * This is needed because we can't execute directly from assets
     */
    private fun prepareBinary(): File? {
        // Location in app-private storage where the binary can be executed.
        val outputFile = File(context.filesDir, BINARY_NAME)
        val assetPath = getAssetPath()
        
        try {
            // Copy only if missing or different from the asset
            if (!outputFile.exists() || shouldUpdateBinary(outputFile, assetPath)) {
                Log.i(TAG, "Copying binary from assets: $assetPath -> ${outputFile.absolutePath}")
                
                // Copy from assets
                context.assets.open(assetPath).use { input ->
                    FileOutputStream(outputFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        // Copies in 8 KiB chunks until read returns -1 at the end of the asset;
                        // only bytesRead bytes of each chunk are written, since the last read is
                        // usually short.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                        output.flush()
                    }
                }
                
                Log.i(TAG, "Binary copied successfully (${outputFile.length()} bytes)")
            }
            
            // Make executable
            val executable = outputFile.setExecutable(true, false)
            // Like setExecutable(true, false), this applies to all users rather than the owner
            // only; the readable result is only logged, while a failed executable bit makes the
            // method return null.
            val readable = outputFile.setReadable(true, false)
            
            if (!executable) {
                Log.e(TAG, "Failed to set executable permission")
                return null
            }
            
            Log.i(TAG, "Binary ready: ${outputFile.absolutePath} (exec=$executable, read=$readable)")
            return outputFile
            
        } catch (e: java.io.FileNotFoundException) {
            // A FileNotFoundException from assets.open means there is no asset at the ABI path,
            // and start() then reports the binary as missing.
            Log.e(TAG, "Binary not found in assets: $assetPath")
            Log.e(TAG, "Please place badvpn-tun2socks binary in: android/app/src/main/assets/$assetPath")
            return null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to prepare binary: ${e.message}", e)
            return null
        }
    }
    
    private fun shouldUpdateBinary(destFile: File, assetPath: String): Boolean {
        return try {
            // openFd gives the asset's stored length without reading it; it throws for assets
            // stored compressed in the APK, and any exception makes the method return true, so the
            // file is copied again.
            val descriptor = context.assets.openFd(assetPath)
            val assetSize = descriptor.length
            descriptor.close()
            val fileSize = destFile.length()
            // Only the size is compared: an existing 1,200,000-byte file against a 1,250,000-byte
            // asset gives true and a fresh copy, while equal sizes keep the existing file.
            if (fileSize != assetSize) {
                Log.i(TAG, "Binary size mismatch: existing=$fileSize, asset=$assetSize")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            true
        }
    }
    
    /**
     * Start badvpn-tun2socks subprocess with UDPGW support
     */
    fun start(): Boolean {
        // getAndSet checks and claims the flag in one step, so of two concurrent callers only one
        // proceeds and the other returns true as if started. Every failure path below sets the
        // flag back to false.
        if (isRunning.getAndSet(true)) {
            Log.w(TAG, "Already running")
            return true
        }
        
        // The child gets the TUN device as its standard input (descriptor 0), since a child
        // inherits no other descriptor; vpnInterface stays open for as long as the process runs.
        val tunFd = vpnInterface.fd
        val socksAddr = "$socksHost:$socksPort"
        val udpgwAddr = "$udpgwHost:$udpgwPort"
        
        Log.i(TAG, "========================================")
        Log.i(TAG, "Starting badvpn-tun2socks")
        Log.i(TAG, "  TUN FD: $tunFd")
        Log.i(TAG, "  MTU: $mtu")
        Log.i(TAG, "  SOCKS5: $socksAddr (for TCP)")
        Log.i(TAG, "  UDPGW: $udpgwAddr (for UDP/VoIP)")
        Log.i(TAG, "========================================")
        
        try {
            // Prepare binary (copy from assets if needed)
            val binaryFile = prepareBinary()
            
            // prepareBinary returns null both when the asset is missing and when the executable
            // bit cannot be set.
            if (binaryFile == null) {
                Log.e(TAG, "=== BINARY NOT FOUND ===")
                Log.e(TAG, "Place the badvpn-tun2socks binary at:")
                Log.e(TAG, "  android/app/src/main/assets/bin/badvpn-tun2socks-arm64")
                Log.e(TAG, "")
                Log.e(TAG, "Build it with the Docker command provided.")
                Log.e(TAG, "========================")
                isRunning.set(false)
                return false
            }
            
            // CLI arguments for badvpn-tun2socks
            val command = listOf(
                binaryFile.absolutePath,
                "--tunfd", "0",
                "--tunmtu", mtu.toString(),
                "--netif-ipaddr", "10.0.0.2",
                "--netif-netmask", "255.255.255.0",
                "--socks-server-addr", socksAddr,
                "--udpgw-remote-server-addr", udpgwAddr,
                "--udpgw-max-connections", "400",
                "--udpgw-connection-buffer-size", "65536",
                "--loglevel", "4"
            )
            
            // The command passes "--tunfd 0" because the TUN descriptor is placed on the child's
            // standard input below. The netif address and netmask are fixed rather than taken from
            // constructor parameters.
            Log.i(TAG, "Executing command:")
            Log.i(TAG, command.joinToString(" \\\n  "))
            
            // Start process
            val pb = ProcessBuilder(command)
            pb.directory(context.filesDir)
            // stderr is kept as its own stream so errorThread can log it apart from stdout.
            pb.redirectErrorStream(false)
            // INHERIT makes the child take whatever this process's descriptor 0 is at the moment
            // of pb.start(), which is why descriptor 0 is swapped for the TUN device just before.
            pb.redirectInput(ProcessBuilder.Redirect.INHERIT)
            
            // This process's standard input is the TUN device only while the child starts
            val savedStdin = Os.dup(FileDescriptor.`in`)
            Os.dup2(vpnInterface.fileDescriptor, 0)
            try {
                process = pb.start()
            } finally {
                // This runs in finally so the parent's stdin comes back even when pb.start()
                // throws; the duplicate is then closed so no extra descriptor stays open.
                Os.dup2(savedStdin, 0)
                Os.close(savedStdin)
            }
            
            // Start output reader to capture logs and stats
            outputThread = Thread({
                try {
                    // Draining stdout keeps the child from blocking on a full pipe; readLine
                    // returns null once the child exits and its pipe closes, which ends the
                    // thread.
                    BufferedReader(InputStreamReader(process!!.inputStream)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            Log.i(TAG, "[tun2socks] $line")
                            parseStatsFromLog(line!!)
                        }
                    }
                } catch (e: Exception) {
                    // After stop() clears the flag, errors from the closing stream are not logged.
                    if (isRunning.get()) {
                        Log.e(TAG, "Output reader error: ${e.message}")
                    }
                }
            }, "tun2socks-stdout").apply {
                start()
            }
            
            // Start error reader
            errorThread = Thread({
                try {
                    // Same drain loop for stderr, logged at error level and without stats parsing.
                    BufferedReader(InputStreamReader(process!!.errorStream)).use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            Log.e(TAG, "[tun2socks ERROR] $line")
                        }
                    }
                } catch (e: Exception) {
                    if (isRunning.get()) {
                        Log.e(TAG, "Error reader error: ${e.message}")
                    }
                }
            }, "tun2socks-stderr").apply {
                start()
            }
            
            // Wait a bit to check if process started successfully
            Thread.sleep(500)
            
            // Check if process is still alive
            if (process?.isAlive == true) {
                Log.i(TAG, "badvpn-tun2socks started successfully! PID: ${getProcessId()}")
                Log.i(TAG, "UDP traffic will now be forwarded via UDPGW to $udpgwAddr")
                return true
            } else {
                // If exitValue throws, -1 is logged in place of an exit code.
                val exitCode = try {
                    process?.exitValue()
                } catch (e: Exception) { -1 }
                Log.e(TAG, "Process died immediately! Exit code: $exitCode")
                isRunning.set(false)
                return false
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Start failed: ${e.message}", e)
            isRunning.set(false)
            return false
        }
    }
    
    /**
     * Reads a private "pid" field of the Process implementation by reflection; any failure,
     * including the field not existing, yields "unknown". Used only for the startup log line.
     */
    private fun getProcessId(): String {
        return try {
            val pidField = process?.javaClass?.getDeclaredField("pid")
            pidField?.isAccessible = true
            pidField?.get(process)?.toString() ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }
    
    /**
     * Stop the subprocess gracefully
     */
    fun stop() {
        // getAndSet lets only one caller run the shutdown; a stop() after a failed start() returns
        // here.
        if (!isRunning.getAndSet(false)) {
            Log.d(TAG, "Not running, nothing to stop")
            return
        }
        
        Log.i(TAG, "Stopping badvpn-tun2socks...")
        
        try {
            process?.let { proc ->
                // Try graceful shutdown first (SIGTERM)
                proc.destroy()
                
                // Wait 2 seconds
                var exited = false
                // A fixed 2-second wait after destroy(); an interrupt during it leaves exited
                // false and falls through to the isAlive check.
                try {
                    Thread.sleep(2000)
                    exited = !proc.isAlive
                } catch (e: InterruptedException) {
                    // Ignore
                }
                
                // If still running, force kill
                if (!exited && proc.isAlive) {
                    Log.w(TAG, "Process didn't exit gracefully, forcing...")
                    proc.destroyForcibly()
                }
                
                // Wait for process to fully terminate
                try {
                    // waitFor blocks until the child is gone, so the exit code is logged only
                    // after termination.
                    val exitCode = proc.waitFor()
                    Log.i(TAG, "Process exited with code: $exitCode")
                } catch (e: Exception) {
                    Log.w(TAG, "Error waiting for process: ${e.message}")
                }
            }
            
            // With process cleared, isRunning() reports false.
            process = null
            // Interrupting does not end a readLine blocked on stream I/O; the readers finish when
            // the child's pipes close.
            outputThread?.interrupt()
            errorThread?.interrupt()
            outputThread = null
            errorThread = null
            
        } catch (e: Exception) {
            Log.e(TAG, "Stop error: ${e.message}", e)
        }
        
        Log.i(TAG, "badvpn-tun2socks stopped")
    }
    
    /**
     * Requires both the flag and a live child: if the child dies on its own after start()
     * succeeded, the flag stays true but this returns false.
     */
    fun isRunning(): Boolean = isRunning.get() && process?.isAlive == true
    
    /**
     * Stats are not parsed from the log output; the counters stay at zero.
     */
    private fun parseStatsFromLog(line: String) {
    }

    /**
     * Returns four values in the order tx packets, tx bytes, rx packets, rx bytes, each read
     * separately, so together they are not one atomic snapshot.
     */
    fun getStats(): LongArray = longArrayOf(
        txPackets.get(), txBytes.get(), rxPackets.get(), rxBytes.get()
    )
}
