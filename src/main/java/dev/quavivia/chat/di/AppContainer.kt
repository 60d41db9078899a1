/*
 * Builds the app's shared objects once from an Android Context. One JSON configuration and one
 * HTTP client feed the API, and SessionStore method references wire stored state into both the
 * encryption session and the repository. The repository is built last because it needs the API,
 * the database DAO and the e2ee session built above it.
 */
package dev.quavivia.chat.di

import android.content.Context
import dev.quavivia.chat.crypto.IdentityVault
import dev.quavivia.chat.data.local.QuaviviaDatabase
import dev.quavivia.chat.data.local.KeystoreBodyCipher
import dev.quavivia.chat.data.prefs.SessionStore
import dev.quavivia.chat.data.remote.MessengerApi
import dev.quavivia.chat.data.repo.E2eeSession
import dev.quavivia.chat.data.repo.MessengerRepository
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class AppContainer(context: Context) {
    /**
     * Unknown keys are skipped, lenient parsing accepts loosely formatted input, and null
     * properties are omitted on encode.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }

    /**
     * callTimeout caps the whole call at 25 seconds, so a 12-second connect followed by a
     * 20-second read cannot both run in full.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    val api = MessengerApi(client, json, "https://chat-api.example")
    val database = QuaviviaDatabase.open(context)
    val session = SessionStore(context)
    val identityVault = IdentityVault(KeystoreBodyCipher)
    /**
     * Bound method references mean each call reads or writes the session store's current values
     * rather than a snapshot.
     */
    val e2ee = E2eeSession(
        vault = identityVault,
        identityBlob = session::identityBlob,
        saveIdentityBlob = session::saveIdentityBlob,
        conversationKeys = session::conversationKeys,
        saveConversationKeys = session::saveConversationKeys,
    )
    val repository = MessengerRepository(
        api = api,
        messageDao = database.chatMessages(),
        currentSession = session::current,
        saveSession = { auth ->
            session.saveSession(auth.token, auth.userId, auth.username, auth.displayName)
        },
        clearSession = session::clearSession,
        deviceSecret = session::deviceSecret,
        markRecoverySaved = session::markRecoverySaved,
        clearRecoverySaved = session::clearRecoverySaved,
        attachmentCacheDir = File(context.filesDir, "attachments"),
        clearIdentity = session::purgeIdentityAndKeys,
        e2ee = e2ee,
    )
}
