package com.velmebex.utils.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.media.RingtoneManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.velmebex.R

/**
 * Builds the push notifications: on Android O and later through the app's notification channel,
 * created on first use; below O with the channel-less builder.
 */
class NotificationHelper(base: Context) : ContextWrapper(base) {

    /**
     * The system notification service; null only if the platform does not provide it.
     */
    val manager: NotificationManager? by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
    }

    /**
     * Notification for Android O and later: app name as title, the message as text, opening the
     * pending intent and closing when tapped.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun getNotification(body: String?, pendingIntent: PendingIntent): NotificationCompat.Builder {
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
    }

    /**
     * Notification for releases below O, where the priority and the default sound take the place
     * of the channel settings.
     */
    @Suppress("DEPRECATION")
    fun getNotificationOldAPI(body: String?, pendingIntent: PendingIntent): NotificationCompat.Builder {
        return NotificationCompat.Builder(applicationContext)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
    }

    /**
     * Creating a channel that already exists only updates its name, so this is safe on every
     * construction.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableVibration(true)
        manager?.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "com.velmebex.notifications"
    }
}
