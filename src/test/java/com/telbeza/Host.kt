package com.telbeza

import android.app.Activity
import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the parts around the app under Robolectric: Android boots it (MainApplication, then
 * MainActivity) and starts the services it asks for; the JavaScript app calls its modules'
 * @ReactMethods as the bridge would and receives its events. The device is online through Wi-Fi,
 * and the app's native library directory holds the tunnel library (see TunDevice.kt).
 */
class Host {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val reactContext: ReactApplicationContext = app.reactHost.currentReactContext
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /** How the user answers a VPN consent request: allows, refuses, or leaves it open (null). */
    var vpnConsent: Boolean? = null

    init {
        val libraries = Files.createTempDirectory("lib").toFile()
        File(libraries, "libhev-socks5-tunnel.so").createNewFile()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.nativeLibraryDir = libraries.path
        app.applicationInfo.nativeLibraryDir = libraries.path

        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)

        reactContext.setJavaScriptSide { name, data -> events.add(name to data) }
    }

    /** A promise as the JavaScript app holds it. */
    class Settled : Promise {
        private val done = CountDownLatch(1)
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun resolve(value: Any?) = settle { this.value = value }
        override fun reject(code: String, message: String?) = settle { this.code = code; this.message = message }
        override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.toString())
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

        private fun settle(set: () -> Unit) {
            if (done.count == 0L) throw IllegalStateException("promise settled twice")
            set()
            done.countDown()
        }

        internal fun await(timeoutMs: Long, step: () -> Unit) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                check(System.currentTimeMillis() < end) { "promise not settled" }
                step()
            }
        }

        override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
    }

    /** Calls module.method(args) as the bridge would: JSON numbers, strings, booleans and arrays. */
    fun call(module: String, method: String, vararg args: Any?, timeoutMs: Long = 30_000): Settled {
        val target = reactContext.getNativeModule(module) ?: error("no module $module")
        val reactMethod = target.javaClass.methods.first {
            it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
        }
        val promise = Settled()
        val converted = args.mapIndexed { i, arg -> convert(arg, reactMethod.parameterTypes[i]) }
        reactMethod.invoke(target, *converted.toTypedArray(), promise)
        promise.await(timeoutMs) { settle() }
        settle()
        return promise
    }

    private fun convert(arg: Any?, type: Class<*>): Any? = when {
        arg is Number && type == Int::class.javaPrimitiveType -> arg.toInt()
        arg is Number && type == Double::class.javaPrimitiveType -> arg.toDouble()
        arg is List<*> -> JavaOnlyArray().apply { arg.forEach { add(it) } }
        else -> arg
    }

    /** Runs what the main thread has queued, answers consent and starts the services asked for. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        vpnConsent?.let { allow ->
            val request = shadowOf(activity).nextStartedActivityForResult ?: return@let
            if (allow) ShadowVpnService.setPrepareResult(null)
            val result = if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED
            shadowOf(activity).receiveResult(request.intent, result, null)
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val running = services[type]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            val controller = running ?: Robolectric.buildService(type, intent).create().also { services[type] = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The running instance of a service the app started. */
    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type]?.get())

    /** Waits until the condition holds, settling the main thread meanwhile. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            settle()
            Thread.sleep(20)
        }
    }
}
