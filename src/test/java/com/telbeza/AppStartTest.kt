package com.telbeza

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.telbeza.dnsvpn.DnsVpnModule
import com.telbeza.ssh.SSHModule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithItsChannelPermissionRequestAndTopic() {
        val host = Host()
        val notifications = host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("vpn_service_channel"))
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertTrue(FirebaseMessaging.getInstance().requestedTopics.contains("all_users"))
    }

    @Test
    fun hostFindsBothModulesAndTheirEventsReachJavaScript() {
        val host = Host()
        assertTrue(host.reactContext.getNativeModule("SSHModule") is SSHModule)
        assertTrue(host.reactContext.getNativeModule("DnsVpnModule") is DnsVpnModule)
        host.call("DnsVpnModule", "stopDnsVpn")
        val (name, payload) = host.events.first()
        assertEquals("DnsVpnStateChanged", name)
        assertEquals("disconnected", (payload as Map<*, *>)["state"])
    }
}
