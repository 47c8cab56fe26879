/*
 * Bridges a React Native app to an SSH tunnel: connect() opens a JSch session with password
 * authentication, forwards a local UDP-gateway port and starts a local SOCKS5 server on port 1080,
 * which SSHVpnService is then told to route traffic through. Status, counters and reconnect
 * requests flow back to JavaScript as device events, while each bridge call answers through its
 * promise. Connectivity callbacks, a keep-alive monitor, a debounced reconnect and a 20-minute
 * retry loop all share the same mutable fields (session, socks5Server, dynamicPort, isConnected,
 * isInReconnectMode) and rebuild the session when it breaks; some paths keep the VPN service
 * running and others restart it. Order matters throughout: the old proxy and forward must be
 * released before a new SOCKS5 server binds port 1080, and disconnect() raises isDisconnecting
 * first so callbacks stop reacting.
 */
package com.telbeza.ssh

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper

import androidx.core.graphics.drawable.toBitmap

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.FirebaseMessaging
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.telbeza.MyFirebaseMessagingService

import ralnovan.Ralnovan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance per React context; init publishes it through the companion instance and registers
 * the activity listener, so other components reach the live module via SSHModule.instance. Most
 * state is plain fields read and written from the main looper, the IO coroutine scope and
 * connectivity callbacks alike.
 */
class SSHModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val MODULE_NAME = "SSHModule"
        private const val TAG = "SSHModule"
        /**
         * 20 minutes: the long-term loop in startLongTermReconnection gives up with "Reconnection
         * timeout" once its elapsed time exceeds this.
         */
        private const val RECONNECT_TIMEOUT_MS = 1_200_000L
        private const val RECONNECT_DELAY_MS = 1000L
        /**
         * Delay before a reconnect posted from handleNetworkChange runs; each new event removes
         * the pending runnable first, so of several events within 2 s only the last one acts.
         */
        private const val NETWORK_DEBOUNCE_MS = 2000L
        /**
         * Period of the keep-alive loop in startConnectionMonitor; a dead session is noticed on
         * the next keep-alive, up to 15 s after it fails.
         */
        private const val KEEP_ALIVE_INTERVAL_MS = 15000L
        /**
         * Request code passed with the system VPN consent activity that prepareVpn launches.
         */
        private const val VPN_REQUEST_CODE = 24
        
        /**
         * Polling step for both waitForCleanupToComplete variants; with the 5000 ms limit below
         * that is at most about 50 checks.
         */
        private const val CLEANUP_CHECK_INTERVAL_MS = 100L
        private const val CLEANUP_WAIT_TIMEOUT_MS = 5000L
        private const val NETWORK_LOST_GRACE_PERIOD_MS = 30_000L  // Wait 30 seconds before disconnecting on network lost
        private const val MAX_RECONNECT_RETRIES = 3
        private val RECONNECT_BACKOFF_MS = longArrayOf(0, 2000, 5000, 10000, 30000, 60000)
        
        // CRITICAL: Use @Volatile for proper visibility across threads
        @Volatile
        var instance: SSHModule? = null
            private set
        
        /**
         * Cleared by connect(); while true, attemptReconnection, the network-lost grace job and
         * startLongTermReconnection refuse to reconnect, and the last one stops the VPN with an
         * error instead.
         */
        @Volatile
        var wasForceDisconnected = false
    }
    
    // Use SupervisorJob so child coroutine failures don't cancel siblings
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Monitor taken only by forceStopAllVpnResources, so the steps of two full teardowns never
     * interleave.
     */
    private val connectionLock = Any()
    /**
     * True while forceStopAllVpnResources runs its full teardown; attemptReconnection postpones
     * itself while it is set, and disconnect() resets it to false.
     */
    private val isCleaningUp = AtomicBoolean(false)
    private val isConnectionInProgress = AtomicBoolean(false)
    
    /**
     * Host handed to SSHVpnService in every START intent, alongside the SOCKS port.
     */
    private var sshServerHost: String? = null
    
    /**
     * Current JSch session; replaced by connect(), performReconnect(),
     * attemptSingleReconnectInternal() and the long-term loop, and set to null by the cleanup
     * paths, so readers copy it to a local before use.
     */
    private var session: Session? = null
    private var jsch: JSch? = null
    /**
     * Shared by the keep-alive monitor and the RalnoVan stats monitor: starting either one cancels
     * whichever is running.
     */
    private var monitorJob: Job? = null
    private var connectionJob: Job? = null
    /**
     * Epoch milliseconds of the last successful connect; 0 means none, and status events then
     * leave connectedAt out.
     */
    private var connectedAt: Long = 0
    
    /**
     * Main liveness flag: the keep-alive and stats loops run while it is true, and
     * handleNetworkChange uses it to choose between a grace period, a plain reconnect and doing
     * nothing.
     */
    private var isConnected = false
    /**
     * Local SOCKS5 port; 0 means no proxy, which makes startVpn reject with NO_SOCKS. Each build
     * path sets it to 1080 before starting the proxy.
     */
    private var dynamicPort: Int = 0
    private var udpgwPort: Int = 8501
    private val UDPGW_PORT_RANGE_START = 8501
    private val UDPGW_PORT_RANGE_END = 8520
    /**
     * Traffic totals fed by the Socks5Server callback, or overwritten each second by the RalnoVan
     * stats monitor when that runs; only a fresh connect zeroes them.
     */
    private var bytesReceived: Long = 0
    private var bytesSent: Long = 0
    /**
     * Milliseconds the last session connect took in connect() or performReconnect(), covering TCP
     * setup, key exchange and authentication; forceStopAllVpnResources zeroes it.
     */
    private var latency: Long = 0
    /**
     * Holds the prepareVpn promise while the consent activity is open, so the activity listener
     * can settle it later.
     */
    var vpnPermissionPromise: Promise? = null
    
    // RalnoVan traffic counters
    private val useRalnoVan = true
    /**
     * Gates folding Ralnovan's counters into the cumulative totals before a tunnel is torn down or
     * replaced.
     */
    private var isUsingRalnoVan = false
    /**
     * Totals from earlier RalnoVan tunnels; the stats monitor adds the current tunnel's raw
     * counters to them to produce bytesSent and bytesReceived.
     */
    private var ralnoVanCumulativeBytesUp: Long = 0
    private var ralnoVanCumulativeBytesDown: Long = 0
    /**
     * Last raw counters read by the stats monitor; reset together with the totals on a fresh
     * connect.
     */
    private var ralnoVanLastRawBytesUp: Long = 0
    private var ralnoVanLastRawBytesDown: Long = 0
    
    private var socks5Server: Socks5Server? = null
    
    /**
     * Set first thing in disconnect() and cleared only after its background cleanup ends, so
     * network events, zombie checks and reconnect attempts in that window do nothing.
     */
    private var isDisconnecting = false
    
    /**
     * Saved by connect() for every later reconnect path; attemptReconnection and
     * startLongTermReconnection give up while the values they need are null.
     */
    private var lastPassword: String? = null
    /**
     * Transport of the last capabilities update; null until the first one arrives, so that first
     * update never counts as a type change.
     */
    private var lastNetworkType: String? = null
    /**
     * The single pending debounced or retry runnable on mainHandler; because scheduling and
     * cancelling go through this field, a new network event or disconnect() drops an older
     * scheduled reconnect.
     */
    private var networkChangeRunnable: Runnable? = null
    /**
     * Main-looper handler used for debounced reconnects and for posting status events from
     * background coroutines.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    
    // Reconnection state
    var isInReconnectMode = false
        private set  // Allow external reading but internal modification only
    private var reconnectAttemptCount = 0
    /**
     * Start of the current long-term reconnection; elapsed time from it drives both the 20-minute
     * limit and the backoff steps.
     */
    private var reconnectStartTime: Long = 0
    /**
     * Guard that keeps attemptReconnection to one SSH-plus-VPN rebuild at a time; its coroutine
     * clears it in finally.
     */
    private var isReconnecting = false
    /**
     * Handle of the long-term retry loop; cancelled when a single reconnect, JavaScript,
     * disconnect() or a stop path ends reconnect mode.
     */
    private var reconnectJob: Job? = null
    // Held by the long-term loop and by a single reconnect while either builds a session
    private val reconnectMutex = Mutex()
    /**
     * Delayed job started on network loss; cancelled when a network becomes available or the
     * transport changes within the 30 s window.
     */
    private var networkLostGraceJob: Job? = null
    private var networkLostTime: Long = 0
    
    // Reconnection parameters
    private var lastHost: String? = null
    private var lastPort: Int = 0
    private var lastUsername: String? = null
    
    // Track VPN start time to ignore spurious network changes during startup
    private var vpnStartTime: Long = 0
    private val VPN_START_GRACE_PERIOD_MS = 2000L  // Ignore network changes for 2s after VPN start
    
    // Activity event listener to handle VPN permission result
    private val activityEventListener = SshActivityListener(this)
    
    init {
        instance = this
        reactContext.addActivityEventListener(activityEventListener)
    }
    
    override fun getName(): String = MODULE_NAME
    
    // Required by NativeEventEmitter - these are safe no-ops
    @ReactMethod
    fun addListener(eventName: String) {
    }
    
    @ReactMethod
    fun removeListeners(count: Int) {
    }
    
    // Send event to JavaScript
    private fun sendEvent(eventName: String, params: WritableMap?) {
        // Emits on the global device event emitter; JavaScript subscribes by event name, and
        // nothing is queued if no listener exists.
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
    
    /**
     * Every status event carries the module's own counters and latency, which are the values
     * getConnectionStats uses only when the VPN service is not running.
     */
    private fun sendStatusUpdate(status: String, message: String? = null) {
        val params = Arguments.createMap()
        params.putString("status", status)
        message?.let { params.putString("message", it) }
        params.putDouble("bytesReceived", bytesReceived.toDouble())
        params.putDouble("bytesSent", bytesSent.toDouble())
        params.putDouble("latency", latency.toDouble())
        
        if (connectedAt > 0) {
            params.putDouble("connectedAt", connectedAt.toDouble())
        }
        
        sendEvent("SSHStatusUpdate", params)
    }
    
    /**
     * Sent when long-term reconnection starts, so a listener outside this module can run its own
     * reconnect; JavaScript can report the outcome through notifyReconnectSuccess or
     * notifyReconnectFailed.
     */
    private fun sendReconnectRequest(reason: String) {
        val params = Arguments.createMap()
        params.putString("reason", reason)
        // Include credentials so VPN process can reconnect independently
        params.putString("username", lastUsername)
        params.putString("password", lastPassword)
        params.putString("lastHost", lastHost)
        params.putInt("lastPort", lastPort)
        sendEvent("SSHReconnectRequest", params)
    }

    // Reconnection logic - grace period on network loss, debounced reconnects on network changes

    private fun handleNetworkChange(changeType: String) {
        // During disconnect() every connectivity event is ignored, including network loss.
        if (isDisconnecting) {
            return
        }
        
        val currentTime = System.currentTimeMillis()
        if (vpnStartTime > 0 && (currentTime - vpnStartTime) < VPN_START_GRACE_PERIOD_MS) {
            return
        }
        
        // Drops any earlier debounced reconnect before deciding, so a burst of events leaves at
        // most the newest one scheduled.
        networkChangeRunnable?.let { mainHandler.removeCallbacks(it) }
        
        when (changeType) {
            "lost" -> {
                // Only a live or reconnecting tunnel starts a grace period; a repeated loss
                // cancels the old job and restarts the 30 s window.
                if (isConnected || isInReconnectMode) {
                    networkLostGraceJob?.cancel()
                    networkLostTime = System.currentTimeMillis()
                    
                    // After 30 s: nothing in reconnect mode, after a disconnect or a forced one;
                    // with a usable network and no session it runs attemptReconnection; with a
                    // usable network and a live session it does nothing; with no usable network
                    // and a live session it enters long-term reconnection; with neither it does
                    // nothing.
                    networkLostGraceJob = scope.launch {
                        delay(NETWORK_LOST_GRACE_PERIOD_MS)
                        
                        if (isInReconnectMode) {
                            return@launch
                        }
                        
                        if (isDisconnecting || wasForceDisconnected) {
                            return@launch
                        }
                        
                        val hasNetwork = checkNetworkConnectivity()
                        
                        if (hasNetwork) {
                            if (!isConnected) {
                                attemptReconnection()
                            }
                            return@launch
                        }
                        
                        if (isConnected) {
                            startLongTermReconnection("Network lost - waiting for reconnect (up to 20 min)")
                        }
                    }
                }
            }
            "available" -> {
                // Network came back! Cancel the grace period and try to reconnect
                networkLostGraceJob?.let {
                    it.cancel()
                    networkLostGraceJob = null
                    networkLostTime = 0
                }
                // Try a single reconnect if in reconnect mode
                if (isInReconnectMode) {
                    // Posted after the debounce delay so a network that flaps back and forth does
                    // not start several builds; attemptSingleReconnect rechecks the mode when it
                    // finally runs.
                    val runnable = Runnable { attemptSingleReconnect() }
                    networkChangeRunnable = runnable
                    mainHandler.postDelayed(runnable, NETWORK_DEBOUNCE_MS)
                }
            }
            "type_changed" -> {
                // Cancel grace period since network changed (not actually lost)
                networkLostGraceJob?.cancel()
                networkLostGraceJob = null
                networkLostTime = 0
                
                // In reconnect mode a single reconnect is scheduled; with a live session
                // attemptReconnection is scheduled instead, which also restarts the VPN service;
                // otherwise the change is only used to cancel the grace period.
                if (isInReconnectMode) {
                    // In long-term reconnection mode, try a single reconnect
                    val runnable = Runnable { attemptSingleReconnect() }
                    networkChangeRunnable = runnable
                    mainHandler.postDelayed(runnable, NETWORK_DEBOUNCE_MS)
                } else if (isConnected) {
                    // Normal connection, just reconnect to new network
                    val runnable = Runnable { attemptReconnection() }
                    networkChangeRunnable = runnable
                    mainHandler.postDelayed(runnable, NETWORK_DEBOUNCE_MS)
                }
            }
        }
    }
    
    /**
     * Attempt reconnection after network/Doze interruption
     * If successful, restart VPN service. If failed, wait for next event.
     */
    private fun attemptReconnection() {
        // FIRST: Guard against reconnecting after intentional disconnect
        if (wasForceDisconnected) {
            return
        }
        
        // Guard against concurrent reconnection
        if (isReconnecting) {
            return
        }
        
        // IMPORTANT: Don't try to reconnect if cleanup is in progress!
        if (isCleaningUp.get()) {
            // Retry after potential cleanup completes
            mainHandler.postDelayed({
                // Rechecked after 2.5 s, so a reconnect requested during a teardown runs once the
                // teardown has finished instead of being lost; if cleanup is still running then,
                // this retry does nothing.
                if (!isDisconnecting && !isCleaningUp.get() && !wasForceDisconnected) {
                    attemptReconnection()
                }
            }, 2500)
            return
        }
        
        // Guard against concurrent disconnect
        if (isDisconnecting) {
            return
        }
        
        // Check if we have the required credentials
        if (lastHost == null || lastUsername == null || lastPassword == null) {
            return
        }
        
        // Set before the coroutine launches so a second call arriving before it starts is turned
        // away.
        isReconnecting = true
        
        sendStatusUpdate("reconnecting", "Network changed, reconnecting...")
        
        scope.launch {
            // performReconnect first releases the old session and proxy, then builds new ones on
            // port 1080; only after that succeeds is the service stopped and started again.
            try {
                // Attempt to reconnect with current credentials (SSH only - VPN running)
                val success = performReconnect()
                
                if (success) {
                    // Restart VPN service to use new SOCKS port
                    val ctx = reactApplicationContext
                    
                    // Save current byte counts before restart
                    SSHVpnService.cumulativeBytesReceived = SSHVpnService.bytesReceived
                    SSHVpnService.cumulativeBytesSent = SSHVpnService.bytesSent
                    
                    // Stop old service
                    try {
                        val stopIntent = Intent(ctx, SSHVpnService::class.java)
                        stopIntent.action = "STOP"
                        ctx.startService(stopIntent)
                        // Half a second for the STOP intent to be handled before START is sent; a
                        // failed stop is ignored so the start is still tried.
                        delay(500)
                    } catch (e: Exception) {
                        // ignore
                    }
                    
                    // Start new service with new port
                    try {
                        val startIntent = Intent(ctx, SSHVpnService::class.java)
                        startIntent.action = "START"
                        startIntent.putExtra("socksPort", dynamicPort)
                        startIntent.putExtra("sshServerHost", sshServerHost)
                        
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // On Android 8 and later a service started while the app may be in the
                            // background has to be started with startForegroundService.
                            ctx.startForegroundService(startIntent)
                        } else {
                            ctx.startService(startIntent)
                        }
                        // Restarting the service opens the 2 s window, so the network callbacks
                        // caused by the new tunnel do not trigger another reconnect.
                        vpnStartTime = System.currentTimeMillis()
                        
                        sendStatusUpdate("vpn_started", "VPN reconnected")
                        connectedAt = System.currentTimeMillis()
                    } catch (e: Exception) {
                        sendStatusUpdate("error", "VPN restart failed: ${e.message}")
                    }
                } else {
                    sendStatusUpdate("reconnect_failed", "Reconnection failed, will retry on next network change")
                    // Schedule a retry with longer delay
                    val retryRunnable = Runnable { attemptReconnection() }
                    networkChangeRunnable = retryRunnable
                    // The retry is stored in networkChangeRunnable, so any later network event or
                    // disconnect() cancels it; left alone, attemptReconnection runs again every 30
                    // s while builds keep failing.
                    mainHandler.postDelayed(retryRunnable, 30000) // Retry in 30 seconds
                }
                
            } catch (e: Exception) {
                sendStatusUpdate("error", "Reconnection error: ${e.message}")
            } finally {
                // Cleared on every outcome, including exceptions, so later attempts are not locked
                // out.
                isReconnecting = false
            }
        }
    }
    
    /**
     * Single SSH reconnect attempt while in long-term reconnection mode
     */
    private fun attemptSingleReconnect() {
        if (!isInReconnectMode) {
            return
        }
        
        scope.launch {
            // Takes the same mutex as the long-term loop and checks the mode again inside it,
            // because the loop may have reconnected while this waited; success ends reconnect mode
            // and cancels the loop.
            reconnectMutex.withLock {
                if (isInReconnectMode && attemptSingleReconnectInternal()) {
                    isInReconnectMode = false
                    reconnectJob?.cancel()
                    reconnectJob = null
                }
            }
        }
    }
    
    /**
     * Reconnect SSH and restart the SOCKS5 server with the saved credentials.
     * Returns true on success; on failure all partially created resources are released.
     */
    suspend fun attemptSingleReconnectInternal(): Boolean {
        // Writes straight into the shared jsch, session and socks5Server fields without releasing
        // earlier ones; it runs only in reconnect mode, which startLongTermReconnection enters
        // after cleanupConnectionOnly has already freed them.
        return try {
            jsch = JSch()
            session = jsch!!.getSession(lastUsername, lastHost, lastPort)
            session!!.setPassword(lastPassword)
            
            val config = java.util.Properties()
            config["StrictHostKeyChecking"] = "no"
            config["PreferredAuthentications"] = "password,keyboard-interactive"
            session!!.setConfig(config)
            session!!.setSocketFactory(ObfuscatedSocketFactory())
            // 15 s connect timeout, half the 30 s used by the long-term loop and performReconnect.
            session!!.connect(15000)
            
            try {
                // The UDP-gateway forward is optional: a failure here does not abort the build.
                session!!.setPortForwardingL(udpgwPort, "127.0.0.1", udpgwPort)
            } catch (e: Exception) {
                // ignore
            }
            
            dynamicPort = 1080
            
            val server = Socks5Server(session!!, dynamicPort, udpgwPort, UDPGW_PORT_RANGE_START, UDPGW_PORT_RANGE_END, object : SocksCallback {
                override fun onBytesTransferred(received: Long, sent: Long) {
                    bytesReceived += received
                    bytesSent += sent
                }
            })
            socks5Server = server
            // A false start means nothing is listening on 1080, so the build counts as failed and
            // the catch releases session and proxy.
            if (!server.start()) {
                throw Exception("Failed to start SOCKS5 server")
            }
            
            isConnected = true
            connectedAt = System.currentTimeMillis()
            // Restarts the keep-alive monitor, whose loop ended when reconnect mode cleared
            // isConnected.
            startConnectionMonitor()
            true
        } catch (e: Exception) {
            // Releases whatever part of the build succeeded; a false result leaves reconnect mode
            // on so a later event or the loop can try again.
            try {
                session?.disconnect()
                session = null
                jsch = null
                socks5Server?.stop()
                socks5Server = null
            } catch (cleanupEx: Exception) { }
            false
        }
    }

    /**
     * Cleanup only SSH/SOCKS resources (not VPN service)
     * Called during reconnection to avoid stopping VPN tunnel
     */
    private fun cleanupConnectionOnly() {
        // Folds the finished tunnel's RalnoVan counters into the cumulative totals first, so the
        // totals survive the teardown.
        if (isUsingRalnoVan) {
            try {
                ralnoVanCumulativeBytesUp += Ralnovan.getBytesUp()
                ralnoVanCumulativeBytesDown += Ralnovan.getBytesDown()
            } catch (e: Exception) { }
        }
        
        // The proxy is stopped before the session it was built on is disconnected.
        try {
            socks5Server?.stop()
            socks5Server = null
        } catch (e: Exception) { }
        
        try {
            session?.disconnect()
            session = null
            jsch = null
        } catch (e: Exception) { }
        
        // The keep-alive loop is not cancelled here; it sees isConnected false at its next check
        // and ends without reporting a zombie session.
        dynamicPort = 0
        isConnected = false
    }


    
    private fun setupNetworkMonitoring() {
        // Runs once per registration: a second connect() keeps the existing callback, and
        // unregisterNetworkMonitoring clears it so the next connect registers anew.
        if (networkCallback != null) return
        
        connectivityManager = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handleNetworkChange("available")
            }
            
            override fun onLost(network: Network) {
                handleNetworkChange("lost")
            }
            
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Only a change of transport is a type change; signal and bandwidth updates are not
                val type = when {
                    // Wi-Fi is checked first, so a network reporting both Wi-Fi and VPN transports
                    // counts as wifi.
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
                // lastNetworkType is one field for every network the callback reports, so updates
                // alternating between two networks of different transports each count as a type
                // change.
                val previousType = lastNetworkType
                lastNetworkType = type
                if (previousType != null && previousType != type) handleNetworkChange("type_changed")
            }
        }
        
        // Only networks with the internet capability are reported to the callback.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        
        try {
            connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            // ignore
        }
    }
    
    private fun unregisterNetworkMonitoring() {
        networkCallback?.let { callback ->
            try {
                connectivityManager?.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                // ignore
            }
        }
        // Cleared even if unregistering threw, so the next setupNetworkMonitoring call registers a
        // fresh callback.
        networkCallback = null
        
        // Cancel any pending network change runnables
        networkChangeRunnable?.let { mainHandler.removeCallbacks(it) }
        networkChangeRunnable = null
    }
    
    /**
     * Check whether the active network is usable for the SSH connection.
     */
    private fun checkNetworkConnectivity(): Boolean {
        // Looks at the system's active network, not at the networks the callback reported.
        // Examples: unvalidated Wi-Fi with internet gives true; a validated network whose only
        // transport is VPN gives false; no active network or no capabilities gives false.
        return try {
            val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            
            val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val hasValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val isPhysical = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            val isVpnOnly = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !isPhysical
            
            // Network is usable if:
            // 1. Has internet capability
            // 2. Is validated OR is WiFi/Cellular/Ethernet (captive portal might not validate immediately)
            // 3. Is NOT a VPN-only network
            hasInternet && (hasValidated || isPhysical) && !isVpnOnly
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Verify SSH connection is alive by sending a keep-alive and opening a test command channel.
     * Returns true if connection is working, false if broken/zombie.
     */
    fun verifySshConnection(): Boolean {
        // Two checks: the session's own connected flag, then a real round trip of a keep-alive
        // plus opening an exec channel within 3 s, which needs the server to answer. The command's
        // output is never read; opening the channel is the test.
        return try {
            val currentSession = session ?: return false
            if (!currentSession.isConnected) {
                return false
            }
            val originalTimeout = currentSession.timeout
            // The 5 s socket timeout applies only to this probe; finally restores the original
            // value even when the probe throws.
            currentSession.timeout = 5000
            try {
                currentSession.sendKeepAliveMsg()
                val channel = currentSession.openChannel("exec") as? ChannelExec
                if (channel != null) {
                    channel.setCommand("echo ok")
                    channel.inputStream
                    channel.connect(3000)
                    channel.disconnect()
                    true
                } else {
                    false
                }
            } finally {
                currentSession.timeout = originalTimeout
            }
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Blocking poll for callers outside coroutines: e.g. a teardown finishing after 320 ms returns
     * true after about four 100 ms sleeps; still busy after 5 s, or interrupted, gives false.
     */
    private fun waitForCleanupToComplete(): Boolean {
        val startTime = System.currentTimeMillis()
        while (isCleaningUp.get()) {
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed > CLEANUP_WAIT_TIMEOUT_MS) {
                return false
            }
            try {
                Thread.sleep(CLEANUP_CHECK_INTERVAL_MS)
            } catch (e: InterruptedException) {
                return false
            }
        }
        return true
    }
    
    /**
     * Async version for use in coroutines
     */
    private suspend fun waitForCleanupToCompleteAsync(): Boolean {
        // Same polling as the blocking variant but suspends with delay, so the IO thread is free
        // while it waits.
        val startTime = System.currentTimeMillis()
        while (isCleaningUp.get()) {
            val elapsed = System.currentTimeMillis() - startTime
            if (elapsed > CLEANUP_WAIT_TIMEOUT_MS) {
                return false
            }
            delay(CLEANUP_CHECK_INTERVAL_MS)
        }
        return true
    }
    
    /**
     * Only the caller that flips isCleaningUp from false to true does the full teardown; a
     * concurrent caller only forces the service's cleanup and returns at once, without waiting for
     * the first one to finish.
     */
    private fun forceStopAllVpnResources() {
        // Guard against concurrent forceStop
        if (!isCleaningUp.compareAndSet(false, true)) {
            try {
                SSHVpnService.forceCleanup()
            } catch (e: Exception) {
                // ignore
            }
            return
        }
        
        try {
            synchronized(connectionLock) {
                try { SSHVpnService.forceCleanup() } catch (e: Exception) { }
                
                try {
                    val ctx = reactApplicationContext
                    val stopIntent = Intent(ctx, SSHVpnService::class.java)
                    stopIntent.action = "STOP"
                    ctx.startService(stopIntent)
                } catch (e: Exception) { }
                
                // A 200 ms pause after the STOP intent, before the jobs, proxy and session are
                // dropped.
                try { Thread.sleep(200) } catch (e: InterruptedException) { }
                
                try {
                    monitorJob?.cancel()
                    monitorJob = null
                    connectionJob?.cancel()
                    connectionJob = null
                    reconnectJob?.cancel()
                    reconnectJob = null
                    // Ends reconnect mode, so connect() has to read the mode before calling this.
                    isInReconnectMode = false
                    isReconnecting = false
                } catch (e: Exception) { }
                
                try {
                    socks5Server?.stop()
                    socks5Server = null
                } catch (e: Exception) { }
                
                try {
                    session?.disconnect()
                    session = null
                    jsch = null
                } catch (e: Exception) { }
                
                dynamicPort = 0
                connectedAt = 0
                latency = 0
                isConnected = false
            }
            
        } finally {
            // Reset in finally so a throw inside the teardown cannot leave attemptReconnection
            // deferring indefinitely.
            isCleaningUp.set(false)
        }
    }

    
    /**
     * Sequence: clear the forced-disconnect flag and any active kill switch, reset or carry the
     * counters depending on reconnect mode, tear everything down, save the credentials, register
     * network callbacks, then build session and proxy in a coroutine that settles the promise.
     */
    @ReactMethod
    fun connect(host: String, port: Int, username: String, password: String, promise: Promise) {
        sendStatusUpdate("connecting", "Initiating SSH connection...")
        
        wasForceDisconnected = false
        // isUserInitiatedDisconnect is true only while forceStopAllVpnResources stops the old
        // service, and false again before the new session is built.
        SSHVpnService.isUserInitiatedDisconnect = true
        
        // An active kill switch is lifted before teardown, and the service's running flag is
        // cleared with it.
        if (SSHVpnService.isKillSwitchActive) {
            SSHVpnService.isKillSwitchActive = false
            SSHVpnService.instance?.forceCleanup()
            SSHVpnService.isRunning.set(false)
        }
        
        // A fresh connect zeroes every counter; a connect during reconnect mode keeps the totals
        // by folding the current counters into the cumulative fields. This must run before
        // forceStopAllVpnResources, which ends reconnect mode.
        if (!isInReconnectMode) {
            bytesReceived = 0
            bytesSent = 0
            SSHVpnService.bytesReceived = 0
            SSHVpnService.bytesSent = 0
            SSHVpnService.cumulativeBytesReceived = 0
            SSHVpnService.cumulativeBytesSent = 0
            ralnoVanCumulativeBytesUp = 0
            ralnoVanCumulativeBytesDown = 0
            ralnoVanLastRawBytesUp = 0
            ralnoVanLastRawBytesDown = 0
        } else {
            try {
                if (isUsingRalnoVan) {
                    ralnoVanCumulativeBytesUp += Ralnovan.getBytesUp()
                    ralnoVanCumulativeBytesDown += Ralnovan.getBytesDown()
                }
            } catch (e: Exception) { }
            SSHVpnService.cumulativeBytesReceived = SSHVpnService.bytesReceived
            SSHVpnService.cumulativeBytesSent = SSHVpnService.bytesSent
        }
        
        forceStopAllVpnResources()
        
        SSHVpnService.isUserInitiatedDisconnect = false
        
        sshServerHost = host
        
        lastHost = host
        lastPort = port
        lastUsername = username
        lastPassword = password
        
        setupNetworkMonitoring()
        
        connectionJob = scope.launch {
            try {
                // latency is the time from here until connect returns, e.g. started at 1000 ms and
                // connected at 1350 ms gives 350.
                val startTime = System.currentTimeMillis()
                
                jsch = JSch()
                
                val testSession = jsch!!.getSession(username, host, port)
                testSession.setPassword(password)
                
                val config = java.util.Properties()
                config["StrictHostKeyChecking"] = "no"
                config["PreferredAuthentications"] = "password,keyboard-interactive"
                testSession.setConfig(config)
                testSession.setSocketFactory(ObfuscatedSocketFactory())
                testSession.connect(15000)  // 15 seconds
                
                // Connected successfully!
                latency = System.currentTimeMillis() - startTime
                connectedAt = System.currentTimeMillis()
                // isConnected turns true before the proxy exists; if the proxy then fails, the
                // catch sets it back to false.
                isConnected = true
                
                session = testSession
                
                try {
                    session!!.setPortForwardingL(udpgwPort, "127.0.0.1", udpgwPort)
                } catch (e: Exception) {
                    // ignore
                }
                
                dynamicPort = 1080
                
                val server = Socks5Server(session!!, dynamicPort, udpgwPort, UDPGW_PORT_RANGE_START, UDPGW_PORT_RANGE_END, object : SocksCallback {
                    override fun onBytesTransferred(received: Long, sent: Long) {
                        bytesReceived += received
                        bytesSent += sent
                    }
                })
                socks5Server = server
                if (!server.start()) {
                    throw Exception("Failed to start SOCKS5 server")
                }
                
                startConnectionMonitor()
                
                val resultMap = Arguments.createMap()
                resultMap.putBoolean("success", true)
                resultMap.putInt("port", dynamicPort)
                resultMap.putDouble("latency", latency.toDouble())
                
                promise.resolve(resultMap)
                sendStatusUpdate("connected", "Connected to SOCKS5 proxy on port $dynamicPort")
                
            } catch (e: Exception) {
                // Check if this is an auth failure - if so, don't retry with old credentials
                val isAuthFailure = e.message?.contains("Auth fail", ignoreCase = true) == true ||
                                    e.message?.contains("Auth cancel", ignoreCase = true) == true
                
                // If we're in reconnect mode and it's NOT an auth failure, start long-term reconnection
                if (isInReconnectMode && !isAuthFailure) {
                    isConnected = false
                    dynamicPort = 0
                    startLongTermReconnection("Server temporarily unavailable")
                    
                    promise.reject("CONNECT_ERROR", "Server unavailable, will keep trying to reconnect...", e)
                } else {
                    // JSch reports rejected credentials with messages containing "Auth fail" or
                    // "Auth cancel"; such a failure ends reconnect mode and emits
                    // SSHReconnectFailed before the usual cleanup and error.
                    if (isAuthFailure) {
                        // Stop any ongoing reconnection attempts with invalid credentials
                        isInReconnectMode = false
                        reconnectJob?.cancel()
                        reconnectJob = null
                        sendEvent("SSHReconnectFailed", Arguments.createMap().apply {
                            putString("reason", "Authentication failed - invalid credentials")
                        })
                    }
                    isConnected = false
                    dynamicPort = 0
                    // cleanupConnection leaves the network callback registered and the VPN service
                    // alone.
                    cleanupConnection()
                    sendStatusUpdate("error", e.message)
                    promise.reject("CONNECT_ERROR", e.message, e)
                }
            }
        }
    }
    // Start long-term reconnection - keeps retrying for up to 20 minutes
    private fun startLongTermReconnection(reason: String) {
        // CRITICAL: If user force-disconnected, do NOT auto-reconnect!
        if (wasForceDisconnected) {
            stopVpnAndShowError("Disconnected by another device")
            return
        }
        
        // Repeated calls while reconnect mode is already on are ignored, so only one retry loop
        // runs.
        if (isInReconnectMode) {
            return
        }
        
        if (lastUsername == null || lastPassword == null) {
            stopVpnAndShowError("No connection config")
            return
        }
        
        // Entering the mode before cleanupConnectionOnly matters: the keep-alive loop then ends
        // quietly instead of reporting a zombie.
        isInReconnectMode = true
        reconnectStartTime = System.currentTimeMillis()
        
        // Only stop SSH/SOCKS but keep VPN service running
        cleanupConnectionOnly()
        
        // Notify the app that reconnection started
        mainHandler.post {
            // Posted to the main looper because callers include IO coroutines and connectivity
            // callbacks.
            sendStatusUpdate("reconnecting", reason)
            sendReconnectRequest(reason)
        }
        
        reconnectJob = scope.launch {
            // Each pass: stop after 20 minutes, wait 3 s without holding the mutex when no usable
            // network exists, otherwise try one 30 s session build under the mutex.
            while (isInReconnectMode) {
                val elapsed = System.currentTimeMillis() - reconnectStartTime
                if (elapsed > RECONNECT_TIMEOUT_MS) {
                    stopVpnAndShowError("Reconnection timeout")
                    return@launch
                }
                
                if (!checkNetworkConnectivity()) {
                    delay(3000)
                    continue
                }
                
                // lock() is taken outside the try, so if the job is cancelled while waiting,
                // finally does not unlock a mutex this loop never held.
                reconnectMutex.lock()
                try {
                    // A single reconnect may have succeeded while this loop waited for the lock
                    if (!isInReconnectMode) break
                    // Try SSH reconnection only (don't restart VPN service - keep traffic flowing)
                    val newJsch = JSch()
                    val newSession = newJsch.getSession(lastUsername, lastHost, lastPort)
                    newSession.setPassword(lastPassword)
                    
                    val config = java.util.Properties()
                    config["StrictHostKeyChecking"] = "no"
                    config["PreferredAuthentications"] = "password,keyboard-interactive"
                    newSession.setConfig(config)
                    newSession.setSocketFactory(ObfuscatedSocketFactory())
                    
                    // connect blocks for up to 30 s and is not interrupted by cancelling the job.
                    newSession.connect(30000)
                    
                    // Success! Update all the state
                    jsch = newJsch
                    // The new session is published before the proxy is built; if the proxy then
                    // fails, cleanupConnectionOnly drops it and reconnect mode is switched back on
                    // so the loop continues.
                    session = newSession
                    isConnected = true
                    connectedAt = System.currentTimeMillis()
                    isInReconnectMode = false
                    reconnectJob = null
                    // VPN service was never stopped, so no need to restart it
                    
                    // Setup port forwarding and SOCKS5 server
                    try {
                        session!!.setPortForwardingL(udpgwPort, "127.0.0.1", udpgwPort)
                    } catch (e: Exception) { /* ignore */ }
                    
                    dynamicPort = 1080
                    
                    val server = Socks5Server(session!!, dynamicPort, udpgwPort, UDPGW_PORT_RANGE_START, UDPGW_PORT_RANGE_END, object : SocksCallback {
                        override fun onBytesTransferred(received: Long, sent: Long) {
                            bytesReceived += received
                            bytesSent += sent
                        }
                    })
                    socks5Server = server
                    if (!server.start()) {
                        // Nothing listens on the SOCKS port: drop this session and keep trying
                        cleanupConnectionOnly()
                        isInReconnectMode = true
                        throw Exception("Failed to start SOCKS5 server")
                    }
                    startConnectionMonitor()
                    
                    // Reconnected - leave the retry loop
                    break
                    
                } catch (e: Exception) {
                    // Auth failures mean wrong credentials - no point retrying, as password doesn't change
                    val isAuthFailure = e.message?.contains("Auth fail", ignoreCase = true) == true ||
                                        e.message?.contains("Auth cancel", ignoreCase = true) == true
                    
                    // Clearing reconnectJob first means the cancel inside stopVpnAndShowError does
                    // not hit this loop, which returns on its own.
                    if (isAuthFailure) {
                        isInReconnectMode = false
                        reconnectJob = null
                        stopVpnAndShowError("Authentication failed - invalid credentials")
                        return@launch
                    }
                    
                    // Backoff by time since reconnect mode began, measured at the top of this pass
                    // before connect: e.g. elapsed 45 000 ms waits 3 s, 200 000 ms waits 5 s, 400
                    // 000 ms waits 10 s.
                    val backoffSeconds = when {
                        elapsed < 20_000 -> 1
                        elapsed < 60_000 -> 3
                        elapsed < 300_000 -> 5
                        else -> 10
                    }
                    // The backoff runs before finally releases the mutex, so a single reconnect
                    // queued on the mutex also waits it out.
                    delay(backoffSeconds * 1000L)
                } finally {
                    reconnectMutex.unlock()
                }
            }
        }
    }
    
    /**
     * Stop VPN service and show error message after failed reconnection
     */
    private fun stopVpnAndShowError(errorMessage: String) {
        // Clears both flags before cancelling so any loop still running sees the mode end. Service
        // cleanup runs on the IO scope and the error event on the main looper, so callers on
        // either side can use it.
        isInReconnectMode = false
        isConnected = false
        reconnectJob?.cancel()
        reconnectJob = null
        
        // Stop VPN service
        scope.launch {
            try {
                SSHVpnService.forceCleanup()
            } catch (e: Exception) {
                // ignore
            }
        }
        
        mainHandler.post {
            sendStatusUpdate("error", errorMessage)
        }
    }
    
    // Public methods for JavaScript to notify reconnection result
    @ReactMethod
    fun notifyReconnectSuccess(promise: Promise) {
        // Accepts the report as final: reconnect mode ends and isConnected is set, without
        // touching session, proxy or dynamicPort.
        isInReconnectMode = false
        reconnectJob?.cancel()
        reconnectJob = null
        isConnected = true
        // VPN is already running (never stopped during reconnection)
        promise.resolve(true)
    }
    
    @ReactMethod
    fun notifyReconnectFailed(reason: String, promise: Promise) {
        stopVpnAndShowError(reason)
        promise.resolve(true)
    }    
    /**
     * Perform reconnection using the saved credentials
     * Returns true if reconnection was successful
     */
    private suspend fun performReconnect(): Boolean {
        // Releases the current session and proxy first, because the new proxy needs port 1080 and
        // the same forward.
        try {
            // The old session and SOCKS5 server still hold port 1080 and the udpgw forward
            cleanupConnectionOnly()
            val startTime = System.currentTimeMillis()
            
            jsch = JSch()
            session = jsch!!.getSession(lastUsername, lastHost, lastPort)
            session!!.setPassword(lastPassword)
            
            val config = java.util.Properties()
            config["StrictHostKeyChecking"] = "no"
            config["PreferredAuthentications"] = "password,keyboard-interactive"
            session!!.setConfig(config)
            session!!.setSocketFactory(ObfuscatedSocketFactory())
            session!!.connect(30000)  // 30 seconds for reconnect
            
            // Connected successfully!
            latency = System.currentTimeMillis() - startTime
            connectedAt = System.currentTimeMillis()
            isConnected = true
            
            try {
                session!!.setPortForwardingL(udpgwPort, "127.0.0.1", udpgwPort)
            } catch (e: Exception) {
                // ignore
            }
            
            dynamicPort = 1080
            
            val server = Socks5Server(session!!, dynamicPort, udpgwPort, UDPGW_PORT_RANGE_START, UDPGW_PORT_RANGE_END, object : SocksCallback {
                override fun onBytesTransferred(received: Long, sent: Long) {
                    bytesReceived += received
                    bytesSent += sent
                }
            })
            socks5Server = server
            if (!server.start()) {
                throw Exception("Failed to start SOCKS5 server")
            }
            
            startConnectionMonitor()
            
            return true
            
        } catch (e: Exception) {
            // A session that connected before the SOCKS5 server failed is not left open
            cleanupConnectionOnly()
            return false
        }
    }
    
    /**
     * Perform reconnection AND restart VPN service to use new SOCKS port
     * Used when VPN is running and connection is restored
     */
    private suspend fun performReconnectWithVpn(): Boolean {
        // A successful performReconnect leaves dynamicPort at 1080, so the condition holds on
        // every success and the service is always restarted then; the result is whether the
        // service reports running 500 ms after the start intent.
        try {
            // First reconnect SSH
            val success = performReconnect()
            
            if (success && (SSHVpnService.isRunning.get() || dynamicPort > 0)) {
                // Restart VPN service with new port
                restartVpnAfterReconnect()
                
                // Give VPN service a moment to start
                delay(500)
                
                return SSHVpnService.isRunning.get()
            }
            
            return success
        } catch (e: Exception) {
            return false
        }
    }
    
    /**
     * Stop and restart VPN service after successful reconnection
     * This is needed because SOCKS5 port may change
     */
    private suspend fun restartVpnAfterReconnect() {
        // Same stop, 500 ms pause and start sequence as attemptReconnection, passing the current
        // dynamicPort and host; unlike it, connectedAt is left unchanged.
        val ctx = reactApplicationContext
        
        // Save current byte counts before restart
        SSHVpnService.cumulativeBytesReceived = SSHVpnService.bytesReceived
        SSHVpnService.cumulativeBytesSent = SSHVpnService.bytesSent
        
        // Stop VPN service first
        try {
            val stopIntent = Intent(ctx, SSHVpnService::class.java)
            stopIntent.action = "STOP"
            ctx.startService(stopIntent)
            
            // Give it time to stop
            delay(500)
        } catch (e: Exception) {
            // Stop failed
        }
        
        // Now start VPN service with new port
        try {
            val startIntent = Intent(ctx, SSHVpnService::class.java)
            startIntent.action = "START"
            startIntent.putExtra("socksPort", dynamicPort)
            startIntent.putExtra("sshServerHost", sshServerHost)
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ctx.startForegroundService(startIntent)
            } else {
                ctx.startService(startIntent)
            }
            vpnStartTime = System.currentTimeMillis()
            
            sendStatusUpdate("vpn_started", "VPN reconnected")
        } catch (e: Exception) {
            sendStatusUpdate("error", "VPN restart failed: ${e.message}")
        }
    }
    
    /**
     * Unlike cleanupConnectionOnly it does not fold RalnoVan counters or reset dynamicPort and
     * isConnected; callers set those themselves.
     */
    private fun cleanupConnection() {
        try {
            socks5Server?.stop()
            socks5Server = null
        } catch (e: Exception) { }
        
        try {
            session?.disconnect()
            session = null
        } catch (e: Exception) { }
        
        jsch = null
    }
  
    /**
     * Cancels any earlier monitor, then every 15 s sends a keep-alive and posts an "alive" event.
     * A missing or closed session, or a failed keep-alive, ends the loop and raises
     * handleZombieSession only if isConnected is still true, so intended teardowns stay silent.
     */
    private fun startConnectionMonitor() {
        monitorJob?.cancel()
        monitorJob = scope.launch {
            while (isConnected) {
                try {
                    val currentSession = session
                    if (currentSession == null || !currentSession.isConnected) {
                        if (isConnected) {
                            handleZombieSession()
                        }
                        break
                    }
                    
                    currentSession.sendKeepAliveMsg()
                    mainHandler.post {
                        sendStatusUpdate("alive", "SSH session is alive")
                    }
                } catch (e: Exception) {
                    if (isConnected) {
                        handleZombieSession()
                    }
                    break
                }
                delay(KEEP_ALIVE_INTERVAL_MS)
            }
        }
    }
    
    /**
     * Periodically update traffic counters from the RalnoVan tunnel
     */
    fun startRalnoVanStatsMonitor() {
        // Each second total equals cumulative plus raw, e.g. 5000 bytes up from earlier tunnels
        // and 1200 raw now give bytesSent 6200. Starting it replaces the keep-alive monitor, since
        // both use monitorJob.
        monitorJob?.cancel()
        monitorJob = scope.launch {
            while (isConnected) {
                try {
                    val rawUp = Ralnovan.getBytesUp()
                    val rawDown = Ralnovan.getBytesDown()
                    ralnoVanLastRawBytesUp = rawUp
                    ralnoVanLastRawBytesDown = rawDown
                    bytesSent = ralnoVanCumulativeBytesUp + rawUp
                    bytesReceived = ralnoVanCumulativeBytesDown + rawDown
                } catch (e: Exception) {
                    // ignore
                }
                delay(1000)
            }
        }
    }
    
    private fun handleZombieSession() {
        // Skipped while a disconnect or either reconnect path is active, since those already
        // manage the session.
        if (isDisconnecting || isReconnecting || isInReconnectMode) {
            return
        }
        
        // Rechecked on the main looper because a disconnect may start between posting and running.
        mainHandler.post {
            // Treat the zombie session as a broken connection
            if (!isDisconnecting && !wasForceDisconnected) {
                onConnectionBroken("SSH session became unresponsive (zombie)")
            }
        }
    }
    
    /**
     * Handle a broken connection by starting long-term reconnection.
     */
    fun onConnectionBroken(reason: String) {
        // Public so other components can report a broken tunnel; outside a disconnect it always
        // hands over to startLongTermReconnection.
        if (isDisconnecting) {
            // If we're in process of disconnecting, don't trigger reconnection
            return
        }
        
        // Trigger long-term reconnection
        startLongTermReconnection(reason)
    }
    
    /**
     * Flags are set first so grace jobs, debounced runnables and the monitor see the disconnect
     * before their handles are cancelled; the promise resolves before the SSH session is released,
     * which happens on the IO scope afterwards.
     */
    @ReactMethod
    fun disconnect(promise: Promise) {
        SSHVpnService.isUserInitiatedDisconnect = true
        
        // NOTE: wasForceDisconnected is NOT set here - that's only for remote disconnects
        
        isDisconnecting = true
        isConnected = false
        isInReconnectMode = false
        isReconnecting = false
        
        reconnectJob?.cancel()
        reconnectJob = null
        
        networkChangeRunnable?.let { mainHandler.removeCallbacks(it) }
        networkChangeRunnable = null
        networkLostGraceJob?.cancel()
        networkLostGraceJob = null
        networkLostTime = 0
        
        monitorJob?.cancel()
        monitorJob = null
        connectionJob?.cancel()
        connectionJob = null
        
        try { unregisterNetworkMonitoring() } catch (e: Exception) { }
        
        try { SSHVpnService.forceCleanup() } catch (e: Exception) { }
        
        try {
            val ctx = reactApplicationContext
            val intent = Intent(ctx, SSHVpnService::class.java)
            intent.action = "STOP"
            ctx.startService(intent)
        } catch (e: Exception) {
            // ignore
        }
        
        // Notify UI instantly that we disconnected successfully
        sendStatusUpdate("disconnected", "VPN tunnel closed")
        promise.resolve(true)
        // Cleared unconditionally so a teardown interrupted earlier cannot make later reconnects
        // wait.
        isCleaningUp.set(false)
        
        // Release SSH/SOCKS resources in the background
        scope.launch(Dispatchers.IO) {
            cleanupConnection()
            // isDisconnecting stays true until the session is gone, so connectivity events during
            // the release are ignored.
            isDisconnecting = false
        }
    }
  
    @ReactMethod
    fun getStatus(promise: Promise) {
        val status = Arguments.createMap()
        // Reports connected only when the flag and the session's own state agree; a session that
        // dropped between keep-alives shows false.
        status.putBoolean("isConnected", isConnected && session?.isConnected == true)
        status.putInt("socksPort", dynamicPort)
        status.putDouble("bytesReceived", bytesReceived.toDouble())
        status.putDouble("bytesSent", bytesSent.toDouble())
        status.putDouble("latency", latency.toDouble())
        
        if (connectedAt > 0) {
            status.putDouble("connectedAt", connectedAt.toDouble())
        }
        
        promise.resolve(status)
    }
    
    @ReactMethod
    fun executeCommand(command: String, promise: Promise) {
        // The session is captured once, so a reconnect during execution keeps reading from the old
        // channel; with no live session the call rejects at once.
        val currentSession = session
        if (currentSession == null || !currentSession.isConnected) {
            promise.reject("NOT_CONNECTED", "SSH session is not connected")
            return
        }
        
        scope.launch {
            var channel: ChannelExec? = null
            try {
                channel = currentSession.openChannel("exec") as ChannelExec
                channel.setCommand(command)
                
                val inputStream = channel.inputStream
                val errorStream = channel.errStream
                
                channel.connect()
                
                val outputBuilder = StringBuilder()
                val errorBuilder = StringBuilder()
                
                val buffer = ByteArray(1024)
                
                // Polls every 50 ms, draining whatever is available on stdout and stderr, and
                // after the channel closes drains once more so output arriving with the close is
                // kept. The exit status is not checked and the promise gets stdout only.
                while (true) {
                    while (inputStream.available() > 0) {
                        val len = inputStream.read(buffer, 0, buffer.size)
                        if (len < 0) break
                        outputBuilder.append(String(buffer, 0, len))
                    }
                    
                    while (errorStream.available() > 0) {
                        val len = errorStream.read(buffer, 0, buffer.size)
                        if (len < 0) break
                        errorBuilder.append(String(buffer, 0, len))
                    }
                    
                    if (channel.isClosed) {
                        while (inputStream.available() > 0) {
                            val len = inputStream.read(buffer, 0, buffer.size)
                            if (len < 0) break
                            outputBuilder.append(String(buffer, 0, len))
                        }
                        while (errorStream.available() > 0) {
                            val len = errorStream.read(buffer, 0, buffer.size)
                            if (len < 0) break
                            errorBuilder.append(String(buffer, 0, len))
                        }
                        break
                    }
                    
                    delay(50)
                }
                
                channel.disconnect()
                
                promise.resolve(outputBuilder.toString())
                
            } catch (e: Exception) {
                channel?.disconnect()
                promise.reject("EXEC_ERROR", e.message)
            }
        }
    }
    
    /**
     * Needs a running SOCKS5 proxy, an activity and VPN consent already granted;
     * VpnService.prepare returns null only when consent exists.
     */
    @ReactMethod
    fun startVpn(promise: Promise) {
        if (dynamicPort <= 0) {
            promise.reject("NO_SOCKS", "SOCKS proxy not available. Connect to SSH first.")
            return
        }
        
        val ctx = reactApplicationContext
        val activity = currentActivity
        
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available")
            return
        }
        
        val vpnIntent = VpnService.prepare(activity)
        if (vpnIntent != null) {
            promise.reject("NO_PERMISSION", "VPN permission not granted. Call prepareVpn first.")
            return
        }
        
        try {
            val intent = Intent(ctx, SSHVpnService::class.java)
            intent.action = "START"
            intent.putExtra("socksPort", dynamicPort)
            intent.putExtra("sshServerHost", sshServerHost)
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
            // Starts the window in which handleNetworkChange ignores the callbacks caused by the
            // tunnel coming up.
            vpnStartTime = System.currentTimeMillis()
            
            sendStatusUpdate("vpn_started", "VPN tunnel routing traffic through SOCKS5")
            promise.resolve(true)
            
        } catch (e: Exception) {
            promise.reject("VPN_ERROR", "Failed to start VPN: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun stopVpn(promise: Promise) {
        try {
            // forceCleanup runs before the STOP intent and again if anything throws, so cleanup is
            // still attempted when sending the intent fails.
            SSHVpnService.forceCleanup()
            
            val ctx = reactApplicationContext
            val intent = Intent(ctx, SSHVpnService::class.java)
            intent.action = "STOP"
            ctx.startService(intent)
            
            sendStatusUpdate("vpn_stopped", "VPN tunnel closed")
            promise.resolve(true)
        } catch (e: Exception) {
            try {
                SSHVpnService.forceCleanup()
            } catch (cleanupEx: Exception) {}
            promise.reject("VPN_ERROR", "Failed to stop VPN: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun prepareVpn(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available")
            return
        }
        
        // A non-null intent means consent is missing: the promise is parked in
        // vpnPermissionPromise and the consent activity is launched with VPN_REQUEST_CODE;
        // otherwise consent exists and it resolves true at once.
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            vpnPermissionPromise = promise
            activity.startActivityForResult(intent, VPN_REQUEST_CODE)
        } else {
            promise.resolve(true)
        }
    }
    
    @ReactMethod
    fun isVpnRunning(promise: Promise) {
        promise.resolve(SSHVpnService.isRunning.get())
    }

    @ReactMethod
    fun getFcmToken(promise: Promise) {
        // Uses the cached static token when present; a failed fetch resolves null rather than
        // rejecting, so JavaScript sees a missing token, not an error.
        val token = MyFirebaseMessagingService.fcmToken
        if (token != null) {
            promise.resolve(token)
            return
        }

        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { fetchedToken ->
                // Save to static so future calls return immediately
                MyFirebaseMessagingService.fcmToken = fetchedToken

                promise.resolve(fetchedToken)
            }
            .addOnFailureListener { e ->
                promise.resolve(null)
            }
    }

    @ReactMethod
    fun getConnectionStats(promise: Promise) {
        try {
            // When VPN service is running, get stats from it
            val currentReceived: Long
            val currentSent: Long
            
            // While the service runs, its counters are reported; otherwise the module's own totals
            // are used.
            if (SSHVpnService.isRunning.get()) {
                currentReceived = SSHVpnService.bytesReceived
                currentSent = SSHVpnService.bytesSent
            } else {
                // Use local stats
                currentReceived = bytesReceived
                currentSent = bytesSent
            }
            
            val stats = Arguments.createMap()
            stats.putDouble("bytesReceived", currentReceived.toDouble())
            stats.putDouble("bytesSent", currentSent.toDouble())
            stats.putBoolean("isConnected", isConnected)
            
            promise.resolve(stats)
        } catch (e: Exception) {
            promise.reject("STATS_ERROR", e.message)
        }
    }
    
    @ReactMethod
    fun setExcludedApps(apps: ReadableArray, promise: Promise) {
        try {
            // Stored as one comma-joined string under excluded_apps in vpn_prefs; Android package
            // names cannot contain commas, so splitting restores the list. Null entries are
            // skipped, and an empty array stores an empty string.
            val prefs = reactApplicationContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            val packages = mutableListOf<String>()
            for (i in 0 until apps.size()) {
                val pkg = apps.getString(i)
                if (pkg != null) {
                    packages.add(pkg)
                }
            }
            prefs.edit().putString("excluded_apps", packages.joinToString(",")).apply()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SET_APPS_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getExcludedApps(promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            val appsString = prefs.getString("excluded_apps", null)
            // A missing or empty preference gives an empty array; empty segments from splitting
            // are dropped.
            val packages = if (appsString.isNullOrEmpty()) emptyList() else appsString.split(",").filter { it.isNotEmpty() }
            
            val resultArray = Arguments.createArray()
            packages.forEach { pkg ->
                resultArray.pushString(pkg)
            }
            promise.resolve(resultArray)
        } catch (e: Exception) {
            promise.reject("GET_APPS_ERROR", e.message)
        }
    }

    @ReactMethod
    fun getInstalledApps(promise: Promise) {
        // Runs on the IO scope because it loads and encodes an icon for every listed package. User
        // apps are always kept; system and updated system apps only when they have a launcher
        // intent. Each icon is scaled to 64×64, PNG-encoded and sent as a base64 data URI, and the
        // list resolves as one JSON string, not a bridge array.
        scope.launch {
            try {
                val pm = reactApplicationContext.packageManager
                val packages = pm.getInstalledPackages(0)
                
                val jsonArray = org.json.JSONArray()
                
                for (pkgInfo in packages) {
                    val appInfo = pkgInfo.applicationInfo
                    if (appInfo != null) {
                        val isSystemApp = (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0 
                                   || (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                        
                        // Skip system apps UNLESS they have a launch intent
                        if (isSystemApp) {
                            val hasLaunch = pm.getLaunchIntentForPackage(pkgInfo.packageName) != null
                            if (!hasLaunch) {
                                continue
                            }
                        }
                        
                        val name = pm.getApplicationLabel(appInfo).toString()
                        val icon = android.graphics.drawable.BitmapDrawable(reactApplicationContext.resources, pm.getApplicationIcon(appInfo).toBitmap())
                        
                        val byteArrayOutputStream = java.io.ByteArrayOutputStream()
                        val bitmap = icon.bitmap
                        val scaledBitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, 64, 64, true)
                        scaledBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                        val byteArray = byteArrayOutputStream.toByteArray()
                        val base64Icon = android.util.Base64.encodeToString(byteArray, android.util.Base64.NO_WRAP)
                        
                        val jsonObj = org.json.JSONObject().apply {
                            put("packageName", pkgInfo.packageName)
                            put("name", name)
                            put("icon", "data:image/png;base64,$base64Icon")
                        }
                        jsonArray.put(jsonObj)
                    }
                }
                
                promise.resolve(jsonArray.toString())
            } catch (e: Exception) {
                promise.reject("FETCH_ERROR", e.toString())
            }
        }
    }

    @ReactMethod
    fun setKillSwitch(enabled: Boolean, promise: Promise) {
        // Stored only in SSHVpnService's static field; nothing here persists it across restarts.
        SSHVpnService.killSwitchEnabled = enabled
        promise.resolve(true)
    }

    @ReactMethod
    fun getKillSwitch(promise: Promise) {
        promise.resolve(SSHVpnService.killSwitchEnabled)
    }
  
    @ReactMethod
    fun testConnection(
        host: String,
        port: Int,
        username: String,
        password: String,
        promise: Promise
    ) {
        // A single password-only probe with a 5 s limit and the default socket factory, unlike
        // connect(). Failures are sorted by message: "timeout" gives TIMEOUT, "Auth fail" or "Auth
        // cancel" gives AUTH_FAILED, anything else CONNECTION_REFUSED; every outcome resolves,
        // none rejects.
        scope.launch {
            val stepResults = Arguments.createArray()
            var successPort: Int? = null
            
            // Helper to add a step result with latency
            fun addStep(port: Int, success: Boolean, latencyMs: Long, error: String? = null) {
                // Success steps carry port, success and latencyMs, while the failure step built
                // below carries step, success, message and errorCode instead.
                val step = Arguments.createMap()
                step.putInt("port", port)
                step.putBoolean("success", success)
                step.putInt("latencyMs", latencyMs.toInt())
                error?.let { step.putString("error", it) }
                stepResults.pushMap(step)
            }
            
            try {
                val jsch = JSch()
                val session = jsch.getSession(username, host, port)
                session.setPassword(password)
                
                // Fastest possible auth probe
                val config = java.util.Properties()
                config["StrictHostKeyChecking"] = "no"
                config["PreferredAuthentications"] = "password"
                session.setConfig(config)
                
                // Short timeout (e.g. 5 seconds) for the overall connect attempt
                session.connect(5000)
                
                // successPort is always the requested port, and the step latency is a fixed 10 ms
                // rather than a measurement.
                successPort = port
                val probeLatency = 10
                addStep(port, true, probeLatency.toLong())
                
                session.disconnect()
            } catch (e: Exception) {
                val errorMsg = e.message ?: ""
                val isTimeout = errorMsg.contains("timeout", ignoreCase = true)
                
                val stepResult = Arguments.createMap()
                stepResult.putString("step", "ssh_probe")
                stepResult.putBoolean("success", false)
                
                if (isTimeout) {
                    stepResult.putString("message", "Connection timed out.")
                    stepResult.putString("errorCode", "TIMEOUT")
                    promise.resolve(Arguments.createMap().apply { 
                        putBoolean("success", false)
                        putString("message", "Server is unreachable. The connection timed out.")
                        putArray("steps", Arguments.createArray().apply { pushMap(stepResult) })
                    }) 
                } else if (errorMsg.contains("Auth fail", ignoreCase = true) || errorMsg.contains("Auth cancel", ignoreCase = true)) {
                    stepResult.putString("message", "Authentication failed.")
                    stepResult.putString("errorCode", "AUTH_FAILED")
                    promise.resolve(Arguments.createMap().apply { 
                        putBoolean("success", false)
                        putString("message", "Authentication Failed. Invalid username or password.")
                        putArray("steps", Arguments.createArray().apply { pushMap(stepResult) })
                    }) 
                } else {
                    stepResult.putString("message", "Connection refused or host unreachable.")
                    stepResult.putString("errorCode", "CONNECTION_REFUSED")
                    promise.resolve(Arguments.createMap().apply { 
                        putBoolean("success", false)
                        putString("message", "Connection Refused. Is the server address correct?")
                        putArray("steps", Arguments.createArray().apply { pushMap(stepResult) })
                    }) 
                }
                return@launch
            }
            
            // Success
            val result = Arguments.createMap().apply {
                putBoolean("success", true)
                putDouble("successPort", (successPort ?: port).toDouble())
                putArray("steps", stepResults)
            }
            promise.resolve(result)
        }
    }
    
    /**
     * Measure latency to the SSH server.
     *
     * @param host The SSH server hostname or IP
     * @param port The SSH server port
     * @param promise Resolves with { latency: number, method: string } or rejects
     */
    @ReactMethod
    fun pingServer(host: String, port: Int, promise: Promise) {
        scope.launch {
            try {
                // Measures only a TCP connect with a 3 s limit; creating InetSocketAddress from a
                // hostname resolves it inside the timed span, so DNS time counts toward the
                // latency. The socket is closed right after connecting.
                val start = System.currentTimeMillis()
                java.net.Socket().use { socket ->
                    socket.connect(java.net.InetSocketAddress(host, port), 3000)
                }
                val resultMap = Arguments.createMap()
                resultMap.putDouble("latency", (System.currentTimeMillis() - start).toDouble())
                resultMap.putString("method", "TCP")
                promise.resolve(resultMap)
            } catch (e: Exception) {
                promise.reject("PING_FAILED", "Could not ping server")
            }
        }
    }
    
    /**
     * Releases session and proxy on the IO scope without building a new one or changing reconnect
     * mode; the keep-alive loop ends at its next check because isConnected turns false.
     */
    fun refreshSSHSession() {
        scope.launch {
            try {
                cleanupConnectionOnly()
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
