package com.telbeza

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import com.telbeza.ssh.SSHModule
import com.telbeza.ssh.SSHVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val host = Host()
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notifications = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun tearDown() {
        SSHModule.wasForceDisconnected = false
        MyFirebaseMessagingService.fcmToken = null
        TunDevice.reset()
    }

    /** Delivers a message a millisecond after the last, as the ids of notifications are times. */
    private fun deliver(data: Map<String, String>, notification: RemoteMessage.Notification? = null) {
        SystemClock.sleep(1)
        service.onMessageReceived(RemoteMessage(data, notification))
    }

    private fun posted() = shadowOf(notifications).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun forceDisconnectStopsTheVpnAndShowsOnlyItsOwnNotification() {
        val start = Intent("START").putExtra("socksPort", 1080).putExtra("sshServerHost", "ssh.example")
        Robolectric.buildService(SSHVpnService::class.java, start).create().startCommand(0, 1)
        assertTrue(SSHVpnService.isRunning.get())

        deliver(mapOf("action" to "FORCE_DISCONNECT", "title" to "other", "message" to "other text"))

        assertTrue(SSHModule.wasForceDisconnected)
        assertFalse(SSHVpnService.isRunning.get())
        val stop = shadowOf(host.app).nextStartedService
        assertEquals("STOP", stop.action)
        assertEquals(SSHVpnService::class.java.name, stop.component!!.className)
        val notification = posted().single()
        assertEquals("vpn_broadcast_channel", notification.channelId)
        assertEquals("اتصال قطع شد", notification.title())
        assertEquals("اتصال شما توسط دستگاه دیگری قطع شد", notification.text())
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun dataAndNotificationMessagesPostTheirOwnText() {
        deliver(mapOf("title" to "News", "message" to "Server moved"))
        deliver(mapOf("title" to "Empty", "message" to ""))
        deliver(emptyMap(), RemoteMessage.Notification(null, "Body only"))
        val shown = posted().map { it.title() to it.text() }
        assertEquals(setOf("News" to "Server moved", "VPN" to "Body only"), shown.toSet())
        assertEquals(2, shown.size)
    }

    @Test
    fun aNewTokenIsWhatGetFcmTokenResolves() {
        assertNull(host.call("SSHModule", "getFcmToken").value)
        service.onNewToken("token-1")
        assertEquals("token-1", host.call("SSHModule", "getFcmToken").value)
    }
}
