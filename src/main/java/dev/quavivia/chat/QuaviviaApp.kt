/*
 * The application object; it builds the AppContainer that receivers, services and view models use.
 */
package dev.quavivia.chat

import android.app.Application
import dev.quavivia.chat.di.AppContainer

class QuaviviaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
