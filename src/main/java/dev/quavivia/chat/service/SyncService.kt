package dev.quavivia.chat.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import dev.quavivia.chat.QuaviviaApp
import dev.quavivia.chat.core.valueOrNull
import dev.quavivia.chat.data.prefs.SessionStore
import dev.quavivia.chat.data.repo.MessengerRepository
import dev.quavivia.chat.notifications.QuaviviaNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A tiny foreground service that polls for new messages in the background so
 * notifications arrive even when the app UI is closed. The persistent
 * service notification keeps it running in the foreground.
 */
class SyncService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onCreate() {
        super.onCreate()
        QuaviviaNotifications.ensureChannels(this)
        val notification = QuaviviaNotifications.serviceNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FOREGROUND_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (job == null) {
            job = scope.launch {
                val repo = (application as QuaviviaApp).container.repository
                val session = (application as QuaviviaApp).container.session
                while (isActive) {
                    runCatching { syncOnce(repo, session) }
                    delay(POLL_MS)
                }
            }
        }
        return START_STICKY
    }

    private suspend fun syncOnce(repo: MessengerRepository, session: SessionStore) {
        if (!session.current().signedIn) return
        // Refresh the conversation list, then sync each thread.
        val summaries = repo.conversations().valueOrNull().orEmpty()
        for (s in summaries) repo.syncThread(s.id)

        // Now notify any unmuted thread that has unread messages; clear the rest.
        // (We use the summary's unread count as the signal — dead simple.)
        val refreshed = repo.conversations().valueOrNull() ?: return
        val notifyText = session.current().notifyText
        for (s in refreshed) {
            if (s.unread > 0 && !s.muted) {
                QuaviviaNotifications.notify(this, s, notifyText)
            } else {
                QuaviviaNotifications.cancel(this, s.id)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val POLL_MS = 15_000L
        private const val FOREGROUND_ID = 4711

        fun start(context: Context) {
            val i = Intent(context, SyncService::class.java)
            runCatching { context.startForegroundService(i) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SyncService::class.java))
        }
    }
}
