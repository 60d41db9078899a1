/*
 * Sets up the signed-in messenger account. bootstrap checks a stored token against the gateway, or
 * signs in again with the device secret when only a username is stored. register creates an
 * account with that secret. Sessions are stored and cleared only through the injected callbacks,
 * and bootstrap turns gateway failures into AppResult errors.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.local.BodyCipher
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.local.KeystoreBodyCipher
import dev.quavivia.chat.data.prefs.StoredSession
import dev.quavivia.chat.data.remote.MessengerException
import dev.quavivia.chat.data.remote.MessengerGateway
import dev.quavivia.chat.domain.Peer
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Repository over the [MessengerGateway] and the local [ChatMessageDao].
 */
class MessengerRepository(
    private val api: MessengerGateway,
    private val dao: ChatMessageDao,
    private val sessionProvider: suspend () -> StoredSession,
    private val saveSession: suspend (AuthResponseLite) -> Unit,
    private val clearSession: suspend () -> Unit,
    private val deviceSecretProvider: suspend () -> String,
    private val markRecoverySavedFn: suspend () -> Unit,
    private val cipher: BodyCipher = KeystoreBodyCipher,
    private val clearRecoverySavedFn: suspend () -> Unit = {},
    private val e2ee: E2eeSession? = null,
    private val attachmentDir: File? = null,
    private val purgeKeys: suspend () -> Unit = {},
) {
    private companion object {
        @Deprecated("Deprecated")
        const val LOCKED = "\u0631\u0633\u0627\u0644\u0629 \u0645\u0634\u0641\u0651\u0631\u0629"

        @Deprecated("Deprecated")
        const val UNREADABLE = "\u062a\u0639\u0630\u0631 \u0641\u0643 \u062a\u0634\u0641\u064a\u0631 \u0647\u0630\u0647 \u0627\u0644\u0631\u0633\u0627\u0644\u0629"
    }

    // In-memory key maps, keyed by string id.
    private val peerKeys = mutableMapOf<String, String>()
    private val ownKeys = mutableMapOf<String, String>()
    // ignoreUnknownKeys lets decoding skip fields the target type does not declare instead of
    // throwing.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Validates a stored session at startup, or signs in again with the device secret when only a
     * username is stored. Returns the authenticated peer, or null if no usable session exists.
     */
    suspend fun bootstrap(): AppResult<Peer?> {
        val session = sessionProvider()
        // A stored token is tried first. Only Unauthorized clears the session, and the method then
        // returns null without trying a device-secret login. Any other error is returned as is, so
        // a network failure keeps the stored session.
        if (session.token.isNotBlank()) {
            try {
                return AppResult.Ok(api.me(session.token).toPeer())
            } catch (e: MessengerException) {
                if (e.error != AppError.Unauthorized) {
                    return AppResult.Err(e.error)
                }
                clearSession()
                return AppResult.Ok(null)
            }
        }
        // With neither a token nor a username there is nothing to restore, so the result is Ok
        // with no peer.
        if (session.username.isBlank()) {
            return AppResult.Ok(null)
        }
        return try {
            val secret = deviceSecretProvider()
            val auth = api.login(session.username, secret)
            // The new session is saved before the me call, so it persists even if that call fails.
            // It keeps the display name from the stored session rather than anything from the
            // login response.
            saveSession(
                AuthResponseLite(
                    token = auth.token,
                    userId = auth.userId,
                    username = auth.username,
                    displayName = session.displayName,
                ),
            )
            AppResult.Ok(api.me(auth.token).toPeer())
        } catch (e: MessengerException) {
            // Unauthorized from login or me yields no peer, and here the stored session is not
            // cleared. Other errors come back as Err.
            if (e.error == AppError.Unauthorized) AppResult.Ok(null) else AppResult.Err(e.error)
        }
    }

    /**
     * Registers a new account with the device secret, saves the session, publishes the identity,
     * and returns the server's recovery code (empty if none was issued).
     */
    suspend fun register(username: String, displayName: String): AppResult<String> = runApi {
        val secret = deviceSecretProvider()
        // The username is trimmed and lowercased and the display name trimmed before sending, so "
        // Bob " registers as "bob".
        val auth = api.register(username.trim().lowercase(), displayName.trim(), secret)
        saveSession(
            AuthResponseLite(auth.token, auth.userId, auth.username, displayName.trim()),
        )
        val code = auth.recoveryCode.orEmpty()
        // A blank recovery code reaches publishIdentity as null, but the caller still receives the
        // empty string.
        publishIdentity(code.ifBlank { null })
        code
    }

}
