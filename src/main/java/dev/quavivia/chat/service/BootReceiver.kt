/*
 * On a broadcast, checks off the main thread whether the stored session is signed in and, if so,
 * starts the sync service.
 */
package dev.quavivia.chat.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.quavivia.chat.QuaviviaApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Re-starts background sync after a device reboot, if we were signed in. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as QuaviviaApp
        // goAsync keeps the broadcast open after onReceive returns, so the IO coroutine can read
        // the session; finish runs in finally, even if that read throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (app.container.session.current().signedIn) {
                    SyncService.start(context)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
