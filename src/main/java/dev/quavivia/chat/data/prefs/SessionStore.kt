/*
 * Persists the signed-in session, user settings and local crypto material in one preferences
 * DataStore reached through context.sessionDataStore. Reads go either through the session Flow,
 * which maps every stored snapshot to a StoredSession with defaults for missing keys, or through
 * one-shot suspend getters that take the first snapshot. Each write is its own edit transaction on
 * that store. The device secret is the only value stored encrypted, via KeystoreBodyCipher, and
 * deviceSecret creates and saves one when none can be read.
 */
package dev.quavivia.chat.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.quavivia.chat.data.local.KeystoreBodyCipher
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

val Context.sessionDataStore by preferencesDataStore("quavivia_session")

class SessionStore(
    private val context: Context
) {
    /**
     * Missing strings become "", missing booleans false and a missing theme "system".
     * hasDeviceSecret only checks that an encrypted value is stored, not that it still decrypts.
     */
    val session: Flow<StoredSession> = context.sessionDataStore.data.map { prefs ->
        StoredSession(
            token = prefs[Keys.token].orEmpty(),
            userId = prefs[Keys.userId].orEmpty(),
            username = prefs[Keys.username].orEmpty(),
            displayName = prefs[Keys.displayName].orEmpty(),
            recoverySaved = prefs[Keys.recoverySaved] ?: false,
            themeMode = prefs[Keys.themeMode] ?: "system",
            hasDeviceSecret = !prefs[Keys.deviceSecret].isNullOrBlank(),
            apiBaseUrl = prefs[Keys.apiBaseUrl].orEmpty(),
            notifyText = prefs[Keys.notifyText] ?: false
        )
    }

    /** Stored conversation keys blob, or "" if none yet. */
    suspend fun conversationKeys(): String =
        context.sessionDataStore.data.first()[Keys.conversationKeys].orEmpty()

    suspend fun saveConversationKeys(blob: String) {
        context.sessionDataStore.edit { it[Keys.conversationKeys] = blob }
    }

    /** Stored identity blob, or "" if none has been stored yet. */
    suspend fun identityBlob(): String =
        context.sessionDataStore.data.first()[Keys.identityBlob].orEmpty()

    suspend fun saveIdentityBlob(blob: String) {
        context.sessionDataStore.edit { it[Keys.identityBlob] = blob }
    }

    /**
     * Takes the latest snapshot once instead of observing later changes.
     */
    suspend fun current(): StoredSession = session.first()

    /**
     * The local device secret, stored encrypted with [KeystoreBodyCipher]. If none is stored, or the
     * stored value decrypts to a blank string, a fresh random secret is generated, saved and returned.
     */
    suspend fun deviceSecret(): String {
        val stored = context.sessionDataStore.data.first()[Keys.deviceSecret]
        // A blank stored value, or one that decrypts to blank, counts as absent, so a new secret
        // replaces it and the old stored value is overwritten.
        if (!stored.isNullOrBlank()) {
            val decrypted = KeystoreBodyCipher.decrypt(stored)
            if (decrypted.isNotBlank()) {
                return decrypted
            }
        }
        val fresh = generateSecret()
        // Saving before returning makes later calls return this same secret. If encryption fails,
        // saveDeviceSecret throws and no secret is returned.
        saveDeviceSecret(fresh)
        return fresh
    }

    /**
     * Persists [secret] encrypted with [KeystoreBodyCipher]. Throws [IllegalStateException] when the
     * keystore cannot encrypt it.
     */
    suspend fun saveDeviceSecret(secret: String) {
        val encrypted = KeystoreBodyCipher.encrypt(secret) ?: throw IllegalStateException("keystore unavailable")
        context.sessionDataStore.edit { it[Keys.deviceSecret] = encrypted }
    }

    suspend fun saveSession(
        token: String,
        userId: String,
        username: String,
        displayName: String
    ) {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.token] = token
            prefs[Keys.userId] = userId
            prefs[Keys.username] = username
            // A blank display name leaves any earlier stored name in place rather than clearing
            // it, while the other three fields are always overwritten.
            if (displayName.isNotBlank()) prefs[Keys.displayName] = displayName
        }
    }

    suspend fun setDisplayName(name: String) {
        context.sessionDataStore.edit { it[Keys.displayName] = name }
    }

    suspend fun markRecoverySaved() {
        context.sessionDataStore.edit { it[Keys.recoverySaved] = true }
    }

    suspend fun clearRecoverySaved() {
        context.sessionDataStore.edit { it[Keys.recoverySaved] = false }
    }

    suspend fun setApiBaseUrl(url: String) {
        context.sessionDataStore.edit { it[Keys.apiBaseUrl] = url.trim().trimEnd('/') }
    }

    suspend fun setNotifyText(show: Boolean) {
        context.sessionDataStore.edit { it[Keys.notifyText] = show }
    }

    suspend fun setThemeMode(mode: String) {
        context.sessionDataStore.edit { it[Keys.themeMode] = mode }
    }

    suspend fun clearSession() {
        // Only token, user id and the recovery flag go; username, display name, theme, API URL,
        // notification setting and crypto material stay stored.
        context.sessionDataStore.edit { prefs ->
            prefs.remove(Keys.token)
            prefs.remove(Keys.userId)
            prefs.remove(Keys.recoverySaved)
        }
    }

    /** Removes local crypto material (identity blob, conversation keys, device secret, recovery flag). */
    suspend fun purgeIdentityAndKeys() {
        context.sessionDataStore.edit { prefs ->
            prefs.remove(Keys.identityBlob)
            prefs.remove(Keys.conversationKeys)
            prefs.remove(Keys.deviceSecret)
            prefs.remove(Keys.recoverySaved)
        }
    }

    private fun generateSecret(): String {
        // 32 random bytes become 64 lowercase hex characters, two per byte, so the secret is
        // always plain ASCII text.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * These strings are the stored key names, so renaming one leaves values saved under the old
     * name unreadable through the new key.
     */
    private object Keys {
        val token = stringPreferencesKey("token")
        val userId = stringPreferencesKey("user_id")
        val username = stringPreferencesKey("username")
        val displayName = stringPreferencesKey("display_name")
        val recoverySaved = booleanPreferencesKey("recovery_saved")
        val themeMode = stringPreferencesKey("theme_mode")
        val deviceSecret = stringPreferencesKey("device_secret")
        val apiBaseUrl = stringPreferencesKey("api_base_url")
        val identityBlob = stringPreferencesKey("identity_blob")
        val conversationKeys = stringPreferencesKey("conversation_keys")
        val notifyText = booleanPreferencesKey("notify_text")
    }
}
