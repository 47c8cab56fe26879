package com.telbeza.dnsvpn

import android.content.Intent
import android.net.VpnService
import android.os.Build
import app.ActivityResultListener
import app.ServiceLogBridge
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * React Native bridge for the DNS VPN service: VPN permission, start and stop, stats and native
 * lookups.
 */
class DnsVpnModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "DnsVpnModule"
        private const val VPN_REQUEST_CODE = 25
        private const val MODULE_NAME = "DnsVpnModule"
    }

    /**
     * Holds the prepareVpn promise until the system consent dialog returns through the activity
     * result listener.
     */
    @JvmField
    var vpnPermissionPromise: Promise? = null
    private val activityEventListener = ActivityResultListener(this)

    /**
     * The result listener and log bridge are set at construction so results and service logs reach
     * this instance.
     */
    init {
        reactContext.addActivityEventListener(activityEventListener)
        DnsVpnService.logCallback = ServiceLogBridge(this)
    }

    override fun getName(): String = MODULE_NAME

    /**
     * Emit failures, such as having no JS runtime, are swallowed so state changes never throw to
     * callers.
     */
    private fun emitState(state: String, error: String? = null) {
        try {
            val payload: WritableMap = Arguments.createMap()
            payload.putString("state", state)
            if (error != null) payload.putString("error", error)
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit("DnsVpnStateChanged", payload)
        } catch (_: Exception) {
        }
    }

    @ReactMethod
    fun prepareVpn(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available")
            return
        }

        // prepare returns null when permission is already granted, so the promise resolves at
        // once.
        val vpnIntent = VpnService.prepare(activity)
        if (vpnIntent != null) {
            vpnPermissionPromise = promise
            activity.startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
        } else {
            promise.resolve(true)
        }
    }

    @ReactMethod
    fun startDnsVpn(host: String, port: Int, psk: String, promise: Promise) {
        // Only emptiness and port <= 0 are checked; the port's upper range is not.
        if (host.isEmpty() || port <= 0 || psk.isEmpty()) {
            promise.reject("BAD_ARGS", "host/port/psk required")
            return
        }

        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity available")
            return
        }

        // Rejects rather than prompting; the consent dialog is shown only by prepareVpn.
        val vpnIntent = VpnService.prepare(activity)
        if (vpnIntent != null) {
            promise.reject("NO_PERMISSION", "VPN permission not granted. Call prepareVpn first.")
            return
        }

        try {
            // "connecting" is sent before the service starts; resolving true means the start was
            // sent, not that a connection exists.
            emitState("connecting")
            val ctx = reactApplicationContext
            val intent = Intent(ctx, DnsVpnService::class.java).apply {
                action = "com.telbeza.dnsvpn.CONNECT"
                putExtra("server_host", host)
                putExtra("server_port", port)
                putExtra("psk", psk)
            }
            // From Android O a background start must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
            promise.resolve(true)
        } catch (e: Exception) {
            emitState("error", e.message)
            promise.reject("START_FAILED", e.message, e)
        }
    }

    /**
     * "disconnected" is emitted as soon as the stop intent is sent, without waiting for the
     * service to stop.
     */
    @ReactMethod
    fun stopDnsVpn(promise: Promise) {
        try {
            val ctx = reactApplicationContext
            val intent = Intent(ctx, DnsVpnService::class.java).apply {
                action = "com.telbeza.dnsvpn.DISCONNECT"
            }
            ctx.startService(intent)
            emitState("disconnected")
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        promise.resolve(DnsVpnService.isRunning)
    }

    @ReactMethod
    fun getApiHost(promise: Promise) {
        try { promise.resolve(Native.getApiHost()) }
        catch (e: Throwable) { promise.reject("NATIVE_ERR", e) }
    }

    @ReactMethod
    fun getApiPath(promise: Promise) {
        try { promise.resolve(Native.getApiPath()) }
        catch (e: Throwable) { promise.reject("NATIVE_ERR", e) }
    }

    /**
     * Byte counts and expiry go out as doubles because the bridge has no 64-bit integer type.
     */
    @ReactMethod
    fun getStats(promise: Promise) {
        val stats: WritableMap = Arguments.createMap()
        stats.putBoolean("isRunning", DnsVpnService.isRunning)
        stats.putDouble("bytesReceived", DnsVpnService.bytesReceived)
        stats.putDouble("bytesSent", DnsVpnService.bytesSent)
        stats.putDouble("expiresAtEpochMs", DnsVpnService.expiresAtEpochMs)
        stats.putInt("maxDevices", DnsVpnService.maxDevices)
        stats.putString("announcement", DnsVpnService.announcement)
        promise.resolve(stats)
    }

    /**
     * Any native exception counts as a failed check and resolves 0 rather than rejecting.
     */
    @ReactMethod
    fun verifyAppSignature(promise: Promise) {
        try {
            val signatureResult = Native.verifyAppSignature(reactApplicationContext)
            val environmentResult = Native.isEnvironmentClean()
            // Resolves 1 only when both native checks pass
            promise.resolve(if (signatureResult != 1 || environmentResult != 1) 0 else 1)
        } catch (e: Throwable) {
            promise.resolve(0)
        }
    }

    /**
     * Required by NativeEventEmitter in JS; events are emitted whether or not listeners are
     * registered.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Intentionally empty.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Intentionally empty.
    }
}
