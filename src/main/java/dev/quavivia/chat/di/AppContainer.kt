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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
        loadBlob = session::identityBlob,
        saveBlob = session::saveIdentityBlob,
        loadKeys = session::conversationKeys,
        saveKeys = session::saveConversationKeys,
    )
    val repository = MessengerRepository(
        api = api,
        dao = database.chatMessages(),
        sessionProvider = session::current,
        saveSession = { auth ->
            session.saveSession(auth.token, auth.userId, auth.username, auth.displayName)
        },
        clearSession = session::clearSession,
        deviceSecretProvider = session::deviceSecret,
        markRecoverySavedFn = session::markRecoverySaved,
        clearRecoverySavedFn = session::clearRecoverySaved,
        attachmentDir = File(context.filesDir, "attachments"),
        purgeKeys = session::purgeIdentityAndKeys,
        e2ee = e2ee,
    )

    init {
        // The stored server URL, when set, replaces the built-in one, from the start and on change.
        val defaultUrl = api.baseUrl
        fun apply(url: String) { api.baseUrl = url.ifBlank { defaultUrl }.trimEnd('/') }
        apply(runBlocking { session.current().apiBaseUrl })
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            session.session.map { it.apiBaseUrl }.distinctUntilChanged().collect { apply(it) }
        }
    }
}
