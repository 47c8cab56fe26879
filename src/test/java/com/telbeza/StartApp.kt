package com.telbeza

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start example: boots the app as Android does, then plays the JavaScript app. For each call
 * in -Dcalls, separated by ';', `Module.method(arg, ...)` with JSON arguments invokes that
 * @ReactMethod through the host and prints what it resolved or rejected and the events emitted
 * meanwhile; `push({"data": {...}, "notification": {"title": ..., "body": ...}})` delivers a push
 * message and prints the notifications posted; `sleep(ms)` lets time pass. The user allows VPN
 * consent requests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val host = Host()
        host.vpnConsent = true
        println("Started ${host.app.javaClass.simpleName} and ${host.activity.javaClass.simpleName}")
        var printed = 0
        for (call in split(System.getProperty("calls", ""))) {
            val name = call.substringBefore('(').trim()
            val args = JSONArray("[" + call.substringAfter('(').substringBeforeLast(')') + "]")
            if (name == "push") {
                push(host, args.getJSONObject(0))
            } else if (name == "sleep") {
                val end = System.currentTimeMillis() + args.getLong(0)
                host.waitFor(args.getLong(0) + 1_000) { System.currentTimeMillis() >= end }
            } else {
                val (module, method) = name.split('.')
                println("$name -> ${host.call(module, method, *(0 until args.length()).map { value(args.get(it)) }.toTypedArray())}")
            }
            host.events.drop(printed).forEach { (event, payload) -> println("  event $event: $payload") }
            printed = host.events.size
        }
    }

    private fun push(host: Host, message: JSONObject) {
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val before = shadowOf(manager).allNotifications.toSet()
        val data = message.optJSONObject("data") ?: JSONObject()
        val notification = message.optJSONObject("notification")?.let {
            RemoteMessage.Notification(it.optString("title", null), it.optString("body", null))
        }
        // Notification ids are times: each message comes a millisecond after the last
        SystemClock.sleep(1)
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(data.keys().asSequence().associateWith { data.getString(it) }, notification))
        host.settle()
        val posted = shadowOf(manager).allNotifications.filter { it !in before }
        println("push -> ${posted.size} notification(s)")
        posted.forEach {
            println("  [${it.channelId}] ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    private fun value(json: Any?): Any? = when (json) {
        JSONObject.NULL -> null
        is JSONArray -> (0 until json.length()).map { value(json.get(it)) }
        else -> json
    }

    /** Splits the calls at each ';' outside strings and brackets. */
    private fun split(calls: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var quoted = false
        var start = 0
        calls.forEachIndexed { i, c ->
            when {
                c == '"' && (i == 0 || calls[i - 1] != '\\') -> quoted = !quoted
                quoted -> {}
                c == '(' || c == '[' || c == '{' -> depth++
                c == ')' || c == ']' || c == '}' -> depth--
                c == ';' && depth == 0 -> { parts += calls.substring(start, i); start = i + 1 }
            }
        }
        parts += calls.substring(start)
        return parts.map { it.trim() }.filter { it.isNotEmpty() }
    }
}
