package com.telbeza

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.AndroidCompat
import app.BigTextStyle
import app.NotificationBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telbeza.ssh.SSHModule
import com.telbeza.ssh.SSHVpnService
import app.VpnStopper

/**
 * Receives push messages, handles the remote force-disconnect command and keeps the latest
 * messaging token.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FCMService"
        private const val CHANNEL_ID = "vpn_broadcast_channel"
        private const val CHANNEL_NAME = "VPN Notifications"

        /**
         * Latest token from onNewToken; null until the first token arrives in this process.
         */
        @JvmField
        var fcmToken: String? = null
    }

    /**
     * Each step has its own try block, so a failure in one still lets the rest and the
     * notification run.
     */
    private fun handleForceDisconnect(reason: String) {
        try {
            // Set first, so the flag is already raised by the time the service stops.
            SSHModule.wasForceDisconnected = true
        } catch (e: Exception) {
            // ignore
        }

        try {
            VpnStopper.stop()
        } catch (e: Exception) {
            // ignore
        }

        // Sends a "STOP" action to the VPN service as well as calling VpnStopper directly.
        try {
            val stopIntent = Intent(this, SSHVpnService::class.java).apply {
                action = "STOP"
            }
            startService(stopIntent)
        } catch (e: Exception) {
            // ignore
        }

        showNotification(
            title = "اتصال قطع شد",
            message = "اتصال شما توسط دستگاه دیگری قطع شد"
        )
    }

    /**
     * Creates or refreshes the channel before posting, since the message may arrive before the
     * activity has ever run.
     */
    private fun showNotification(title: String, message: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AndroidCompat.initChannels()
            val channel = AndroidCompat.createBroadcastChannel()
            AndroidCompat.setChannelDescription(channel)
            AndroidCompat.setChannelVibration(channel)
            AndroidCompat.setChannelSound(channel)
            manager.createNotificationChannel(channel)
        }

        // NEW_TASK is needed to start an activity from a service; CLEAR_TASK opens a fresh task.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // IMMUTABLE is required for PendingIntents on Android 12 and later; request code 0 with
        // UPDATE_CURRENT reuses one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationBuilder(this, CHANNEL_ID).apply {
            this.notification.icon = android.R.drawable.ic_dialog_info
            contentTitle = NotificationBuilder.limitLength(title)
            contentText = NotificationBuilder.limitLength(message)
            setStyle(BigTextStyle().apply { bigText = NotificationBuilder.limitLength(message) })
            priority = Notification.PRIORITY_HIGH
            setFlag(Notification.FLAG_AUTO_CANCEL, true)
            contentIntent = pendingIntent
        }.build()

        // Milliseconds truncated to Int serve as the ID, so separate notifications rarely replace
        // each other.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        if (remoteMessage.data.isNotEmpty()) {
            val action = remoteMessage.data["action"]
            val reason = remoteMessage.data["reason"]

            // The force-disconnect command returns early and shows only its own notification,
            // never the data title or message.
            if (action == "FORCE_DISCONNECT") {
                handleForceDisconnect(reason ?: "DEVICE_LIMIT")
                return
            }

            val title = remoteMessage.data["title"] ?: "VPN"
            val message = remoteMessage.data["message"] ?: ""
            // Data messages with an empty or missing "message" post nothing.
            if (message.isNotEmpty()) showNotification(title, message)
        }

        // A message carrying both data and a notification payload can post two notifications.
        remoteMessage.notification?.let {
            showNotification(
                title = it.title ?: "VPN",
                message = it.body ?: ""
            )
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        fcmToken = token
    }
}
