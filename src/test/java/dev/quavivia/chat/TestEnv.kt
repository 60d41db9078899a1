/*
 * Test helpers: a fresh stand-in server and a cleared app session for each test, and a second
 * device (a peer account) built from the app's own repository over in-memory storage.
 */
package dev.quavivia.chat

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.quavivia.chat.crypto.IdentityVault
import dev.quavivia.chat.data.local.KeystoreBodyCipher
import dev.quavivia.chat.data.local.QuaviviaDatabase
import dev.quavivia.chat.data.prefs.StoredSession
import dev.quavivia.chat.data.prefs.sessionDataStore
import dev.quavivia.chat.data.remote.MessengerApi
import dev.quavivia.chat.data.repo.E2eeSession
import dev.quavivia.chat.data.repo.MessengerRepository
import dev.quavivia.stubs.StandInKeyStore
import dev.quavivia.stubs.StandInServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.robolectric.shadows.ShadowLooper

object TestEnv {
    val app: QuaviviaApp get() = ApplicationProvider.getApplicationContext()

    /** Starts a server and points the signed-out app at it, as the settings screen would. */
    fun start(server: StandInServer = StandInServer().start(), session: (suspend () -> Unit)? = null): StandInServer {
        StandInKeyStore.register()
        runBlocking {
            app.sessionDataStore.edit { it.clear() }
            session?.invoke()
            app.container.session.setApiBaseUrl(server.url)
        }
        waitFor { app.container.api.baseUrl == server.url }
        return server
    }

    /** Stores a signed-in session for [device]'s account with [token]. */
    fun signedInAs(device: Device, token: String = device.session.token): suspend () -> Unit = {
        app.container.session.saveSession(token, device.session.userId, device.session.username, "")
        app.container.session.markRecoverySaved()
    }

    fun waitFor(timeoutMs: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Another install: the app's repository over an in-memory database and session. */
    class Device(server: StandInServer) {
        var session = StoredSession()
        private var blob = ""
        private var keys = ""
        private val secret = (1..64).map { "0123456789abcdef".random() }.joinToString("")
        val db: QuaviviaDatabase = Room.inMemoryDatabaseBuilder(app, QuaviviaDatabase::class.java).build()
        val api = MessengerApi(OkHttpClient(), Json { ignoreUnknownKeys = true; explicitNulls = false }, server.url)
        val repo = MessengerRepository(
            api, db.chatMessages(), { session },
            { a -> session = session.copy(token = a.token, userId = a.userId, username = a.username) },
            { session = StoredSession() }, { secret }, {}, KeystoreBodyCipher, {},
            E2eeSession(IdentityVault(KeystoreBodyCipher), { blob }, { blob = it }, { keys }, { keys = it }),
            Files.createTempDirectory("att").toFile(),
        )
    }
}

/** Waits until a node shows [text], or with [substring] a text holding it. */
fun ComposeTestRule.showsText(text: String, substring: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
