/*
 * Opens an SSH tunnel for a React Native promise and settles that promise with the outcome. run
 * times the attempt and picks one of two paths from sshModule.useRalnoVan: Ralnovan.connect, or a
 * JSch session followed by a local SOCKS5 server. Connection state goes into shared fields on
 * sshModule (session, ports, latency, flags), which its monitors read later. Each promise call
 * runs on Dispatchers.Main; blocking connect work runs on Dispatchers.IO.
 */
package app

import com.facebook.react.bridge.Promise
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.telbeza.ssh.SSHModule
import com.telbeza.ssh.Socks5Server
import ralnovan.Ralnovan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.Properties

class SshConnectCoroutine(
    val sshModule: SSHModule,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val promise: Promise
) {

    suspend fun run() {

        // Declared outside the try so it is set before either branch uses it to compute latency.
        var startTime: Long = 0
        try {
            startTime = System.currentTimeMillis()


            if (!sshModule.useRalnoVan) {
                connectWithJSch(startTime)
            } else {

                // The Ralnovan branch always uses port 1080; success resolves with true, while the
                // JSch branch resolves with the server version string.
                sshModule.dynamicPort = 1080

                try {
                    Ralnovan.connect(host, port, username, password, sshModule.dynamicPort)

                    sshModule.latency = System.currentTimeMillis() - startTime
                    sshModule.connectedAt = System.currentTimeMillis()
                    sshModule.isConnected = true
                    sshModule.isUsingRalnoVan = true

                    withContext(Dispatchers.Main) {
                        promise.resolve(true)
                    }

                    // Started only after the promise resolves, so a connection that fails never
                    // starts the stats monitor.
                    sshModule.startRalnoVanStatsMonitor()
                } catch (e: Exception) {
                    sshModule.isConnected = false
                    withContext(Dispatchers.Main) {
                        promise.reject("SSH_CONNECTION_ERROR", "SSH connection failed: ${e.message}")
                    }
                }
            }


        } catch (e: JSchException) {
            sshModule.isConnected = false
            withContext(Dispatchers.Main) {
                promise.reject("SSH_CONNECTION_ERROR", "SSH connection failed: ${e.message}")
            }

        } catch (e: Exception) {
            sshModule.isConnected = false
            withContext(Dispatchers.Main) {
                promise.reject("SSH_CONNECTION_ERROR", "SSH connection failed: ${e.message}")
            }

        }
    }

    /**
     * Sets up a JSch session, waits a bounded time for it to connect, records timing, then hands
     * off to startSocksServer and the connection monitor.
     */
    private suspend fun connectWithJSch(startTime: Long) {
        val timeoutMillis = 10000L
        // With one attempt, the loop runs once and the 500 ms retry delay is never reached.
        val maxAttempts = 1
        var connected = false

        for (attempt in 1..maxAttempts) {
            if (connected) break

            withContext(Dispatchers.Main) {
                sshModule.notifyConnectionAttempt(attempt, maxAttempts)
            }

            try {
                // A new JSch instance and session are built on each attempt, so nothing carries
                // over from an earlier try.
                sshModule.jsch = JSch()
                sshModule.session = sshModule.jsch!!.getSession(username, host, port)
                sshModule.session!!.setPassword(password)

                val config = Properties().apply {
                    put("StrictHostKeyChecking", "no")
                    put("PreferredAuthentications", "password,keyboard-interactive")
                }
                sshModule.session!!.setConfig(config)

                sshModule.session!!.setSocketFactory(SshSocketFactory())

                // connect blocks, so it runs on the IO dispatcher in sshModule.scope and is
                // awaited through join below.
                val connectJob = sshModule.scope.launch(Dispatchers.IO) {
                    sshModule.session!!.connect(timeoutMillis.toInt())
                }

                try {
                    // Give the connect call a short grace period beyond its own timeout
                    withTimeout(timeoutMillis + 2000) {
                        connectJob.join()
                    }
                    connected = true
                } catch (e: TimeoutCancellationException) {
                    // On timeout the job is cancelled and the session is disconnected and cleared,
                    // so sshModule never keeps a half-open session.
                    connectJob.cancel()
                    sshModule.session?.disconnect()
                    sshModule.session = null
                }
            } catch (e: Exception) {
                sshModule.session?.disconnect()
                sshModule.session = null
            }

            if (!connected && attempt < maxAttempts) {
                delay(500)
            }
        }

        if (!connected) {
            throw Exception("\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644")
        }

        // Latency covers everything from run's start, including session setup and the attempt
        // notification.
        sshModule.latency = System.currentTimeMillis() - startTime
        sshModule.connectedAt = System.currentTimeMillis()
        sshModule.isConnected = true



        val actualServerVersion = sshModule.session!!.serverVersion ?: "Unknown"

        withContext(Dispatchers.Main) {
            sshModule.notifyConnected()
        }

        // Runs before the monitor starts; startSocksServer handles its own errors, so the monitor
        // starts even if the SOCKS5 setup fails.
        startSocksServer(actualServerVersion)

        sshModule.startConnectionMonitor()
    }

    /**
     * Settles the promise for the JSch path, resolving with the server version only after the
     * SOCKS5 server reports that it started.
     */
    private suspend fun startSocksServer(serverVersion: String) {
        try {
            sshModule.dynamicPort = 1080

            // Pick a UDPGW port inside the configured range
            sshModule.udpgwPort = sshModule.UDPGW_PORT_RANGE_START +
                (System.currentTimeMillis() % (sshModule.UDPGW_PORT_RANGE_END - sshModule.UDPGW_PORT_RANGE_START + 1)).toInt()

            try {
                sshModule.session!!.setPortForwardingL(sshModule.udpgwPort, "127.0.0.1", sshModule.udpgwPort)
            } catch (e: Exception) {
                // A failed UDPGW forward does not stop the SOCKS5 server from starting
            }

            sshModule.socks5Server =
                Socks5Server(
                    sshModule.session!!,
                    sshModule.dynamicPort,
                    sshModule.udpgwPort,
                    sshModule.UDPGW_PORT_RANGE_START,
                    sshModule.UDPGW_PORT_RANGE_END
                )
                { sshModule.onSocks5Event(it) }

            // A false result is turned into an exception so that the catch below rejects the
            // promise.
            if (!sshModule.socks5Server!!.start()) {
                throw Exception("Failed to start SOCKS5 server")
            }

            withContext(Dispatchers.Main) {
                promise.resolve(serverVersion)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                promise.reject("SSH_CONNECTION_ERROR", "SSH connection failed: ${e.message}")
            }
        }
    }
}
