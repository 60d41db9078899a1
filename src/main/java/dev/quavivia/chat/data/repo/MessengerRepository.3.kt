/*
 * Handles account-level operations by combining a remote messenger gateway with a local message
 * store: recovering an account, signing out, and reading or patching the current profile. Recovery
 * saves the new session first and only then makes calls that pass token(); after that it rebuilds
 * the optional end-to-end crypto identity. Sign-out wipes cached messages, attachment files and
 * key material, and clears the session only after all of them.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.remote.MessengerGateway
import dev.quavivia.chat.data.remote.ProfilePatch
import dev.quavivia.chat.domain.Peer
import java.io.File

class MessengerRepository(
    private val api: MessengerGateway,
    private val dao: ChatMessageDao,
    /** Persists the session. */
    private val saveSession: suspend (AuthResponseLite) -> Unit,
    private val clearSession: suspend () -> Unit,
    /** Stable per-install secret. */
    private val deviceSecretProvider: suspend () -> String,
    private val markRecoverySavedFn: suspend () -> Unit,
    private val clearRecoverySavedFn: suspend () -> Unit,
    /** E2EE session (null = crypto disabled). */
    private val e2ee: E2eeSession?,
    /** Directory holding downloaded attachments, purged on sign-out. */
    private val attachmentDir: File?,
    /** Wipes the local key material on sign-out. */
    private val purgeKeys: suspend () -> Unit,
) {

    private companion object

    /** Re-bind to the account behind a recovery code. */
    suspend fun recover(username: String, recoveryCode: String): AppResult<String?> = runApi {
        val deviceSecret = deviceSecretProvider()
        // The inputs are normalized before they are sent: " Alice " becomes "alice" and "ab12-cd"
        // becomes "AB12-CD".
        val r = api.recover(
            username.trim().lowercase(),
            recoveryCode.trim().uppercase(),
            deviceSecret,
        )
        saveSession(AuthResponseLite(r.token, r.userId, r.username, ""))
        // A null or blank code yields null. A non-blank code clears the saved flag, so the freshly
        // issued code counts as not yet stored by the user.
        val newCode = r.recoveryCode?.takeIf { it.isNotBlank() }
        if (newCode != null) clearRecoverySavedFn()
        // Try to restore the E2EE identity from the server backup, then publish the identity.
        val crypto = e2ee ?: return@runApi newCode
        // This install may have previously held a DIFFERENT identity; drop it first.
        crypto.forget()
        // Failures while fetching or restoring the backup are swallowed, so recovery still
        // succeeds and publishIdentity runs either way.
        val backup = runCatching { api.getBackup(token()) }.getOrNull()
        backup?.let {
            // The restore uses the same normalized code that was sent to the server.
            runCatching { crypto.restoreFrom(it, recoveryCode.trim().uppercase()) }
        }
        publishIdentity(newCode)
        newCode
    }

    suspend fun markRecoverySaved() = markRecoverySavedFn()

    suspend fun signOut() {
        dao.clearAll() // cached messages are per-account
        // Downloaded attachments are per-account too: they may contain decrypted
        // media the user must not keep readable after releasing the account.
        attachmentDir?.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
        // Drop key material: the next account must not inherit, and must not
        // silently reuse, this device's identity.
        e2ee?.forget()
        purgeKeys()
        // The session is cleared last, after every local wipe step has run.
        clearSession()
    }

    suspend fun me(): AppResult<Peer> = runApi { api.me(token()).toPeer() }

    suspend fun updateProfile(
        displayName: String?,
        bio: String?,
        showPresence: Boolean?,
    ): AppResult<Unit> =
        runApi {
            api.updateMe(
                token(),
                ProfilePatch(displayName = displayName, bio = bio, showPresence = showPresence),
            )
        }
}
