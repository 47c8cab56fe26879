package com.telbeza

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import app.AndroidCompat
import app.ResultUtils
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "TelbeZa"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(
            this,
            "TelbeZa",
            DefaultNewArchitectureEntryPoint.fabricEnabled
        )

    /**
     * Channels are created on every launch; on Android O and later a notification posted to a
     * channel that does not exist yet is not shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Notification channels exist only from Android O, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AndroidCompat.initChannels()

            val vpnChannel = AndroidCompat.createVpnChannel()
            AndroidCompat.setChannelLights(vpnChannel)
            AndroidCompat.setChannelBadge(vpnChannel)

            val manager = getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            manager.createNotificationChannel(vpnChannel)
        }

        // From Android 13 notifications need the POST_NOTIFICATIONS runtime permission; 101 is the
        // request code any result handler has to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ResultUtils.checkPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            
            if (!hasPermission) {
                ResultUtils.requestPermission(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        // Subscribes every install to the shared "all_users" topic so topic broadcasts reach it;
        // the completion result is not acted on.
        FirebaseMessaging.getInstance()
            .subscribeToTopic("all_users")
    }
}
