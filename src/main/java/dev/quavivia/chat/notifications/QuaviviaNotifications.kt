/*
 * The app's notifications: the sync service's foreground notice and one notice per conversation
 * with unread messages, which shows the last message only when the user allows it.
 */
package dev.quavivia.chat.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import dev.quavivia.chat.MainActivity
import dev.quavivia.chat.domain.ConversationSummary

object QuaviviaNotifications {
    private const val CHANNEL_SYNC = "sync"
    private const val CHANNEL_MESSAGES = "messages"

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)!!

    fun ensureChannels(context: Context) {
        manager(context).createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_SYNC, "المزامنة", NotificationManager.IMPORTANCE_MIN),
                NotificationChannel(CHANNEL_MESSAGES, "الرسائل", NotificationManager.IMPORTANCE_HIGH),
            ),
        )
    }

    fun serviceNotification(context: Context): Notification =
        Notification.Builder(context, CHANNEL_SYNC)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Quavivia")
            .setContentText("يتابع الرسائل الجديدة")
            .setOngoing(true)
            .build()

    fun notify(context: Context, summary: ConversationSummary, showText: Boolean) {
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val text = if (showText) summary.lastMessage else "رسائل جديدة: ${summary.unread}"
        val notice = Notification.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(summary.peer.displayName)
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager(context).notify(summary.id, 1, notice)
    }

    fun cancel(context: Context, conversationId: String) {
        manager(context).cancel(conversationId, 1)
    }
}
