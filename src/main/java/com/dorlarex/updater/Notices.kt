/*
 * Posts and removes the app's single update notification on the "updates" channel, and a tap on it
 * opens MainActivity.
 */
package com.dorlarex.updater

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * System notifications about updates.
 */
object Notices {
    /**
     * One fixed id means each show replaces the earlier notification, and clear removes whichever
     * one is posted.
     */
    private const val ID = 1
    private const val CHANNEL = "updates"

    fun show(context: Context, title: String, text: String) {
        // Without a NotificationManager nothing is posted and no error is raised.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Runs on every show; creating a channel that already exists is allowed and keeps the
        // user's settings for it.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.channel_updates),
                NotificationManager.IMPORTANCE_DEFAULT))

        val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time and refreshes
        // it in place.
        val pi = PendingIntent.getActivity(context, 0, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        nm.notify(ID, Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_update)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build())
    }

    fun clear(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(ID)
    }
}
