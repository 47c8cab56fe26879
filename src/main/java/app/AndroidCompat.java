package app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.provider.Settings;

/**
 * Notification channels of the app: the VPN channel that the VPN services' foreground
 * notifications use, and the broadcast channel of push messages.
 */
public final class AndroidCompat {

    public static final String VPN_CHANNEL_ID = "vpn_service_channel";
    public static final String BROADCAST_CHANNEL_ID = "vpn_broadcast_channel";

    private static AudioAttributes soundAttributes;

    private AndroidCompat() {}

    /** Prepares what the channel setters share: the attributes of the channel sound. */
    public static synchronized void initChannels() {
        if (soundAttributes == null) {
            soundAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
        }
    }

    public static NotificationChannel createVpnChannel() {
        return new NotificationChannel(VPN_CHANNEL_ID, "VPN Service", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createBroadcastChannel() {
        return new NotificationChannel(BROADCAST_CHANNEL_ID, "VPN Notifications", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void setChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Messages about your VPN connection");
    }

    public static void setChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void setChannelSound(NotificationChannel channel) {
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, soundAttributes);
    }
}
