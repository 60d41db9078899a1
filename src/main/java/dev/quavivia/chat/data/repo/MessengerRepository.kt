/*
 * Maps remote peer and conversation DTOs to domain types; conversation mapping reuses the peer
 * mapping.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.crypto.AttachmentCipher
import dev.quavivia.chat.crypto.MessagePayload
import dev.quavivia.chat.data.local.BodyCipher
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.data.local.KeystoreBodyCipher
import dev.quavivia.chat.data.prefs.StoredSession
import dev.quavivia.chat.data.remote.ConversationDto
import dev.quavivia.chat.data.remote.MessageDto
import dev.quavivia.chat.data.remote.MessengerException
import dev.quavivia.chat.data.remote.MessengerGateway
import dev.quavivia.chat.data.remote.PeerDto
import dev.quavivia.chat.data.remote.ProfilePatch
import dev.quavivia.chat.data.remote.ReactionDto
import dev.quavivia.chat.domain.ChatMessage
import dev.quavivia.chat.domain.ConversationSummary
import dev.quavivia.chat.domain.Peer
import dev.quavivia.chat.domain.Reaction
import dev.quavivia.chat.domain.SendFailure
import dev.quavivia.chat.domain.SendState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

fun PeerDto.toPeer(): Peer = Peer(
  id = id,
  username = username,
  displayName = displayName.ifBlank { username },
  bio = bio,
  hasAvatar = hasAvatar,
  online = online,
)

/**
 * The preview defaults to the DTO's last message, but callers may pass other text.
 */
fun ConversationDto.toSummary(preview: String = lastMessage): ConversationSummary =
  ConversationSummary(
    id = id,
    peer = peer.toPeer(),
    lastMessage = preview,
    lastAt = lastAt,
    unread = unread,
    muted = muted,
  )

/*
 * Sets up the signed-in messenger account. bootstrap checks a stored token against the gateway, or
 * signs in again with the device secret when only a username is stored. register creates an
 * account with that secret. Sessions are stored and cleared only through the injected callbacks,
 * and bootstrap turns gateway failures into AppResult errors.
 */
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
    private val peerKeys: MutableMap<String, String> = ConcurrentHashMap()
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


    /*
     * Handles account-level operations by combining a remote messenger gateway with a local message
     * store: recovering an account, signing out, and reading or patching the current profile. Recovery
     * saves the new session first and only then makes calls that pass token(); after that it rebuilds
     * the optional end-to-end crypto identity. Sign-out wipes cached messages, attachment files and
     * key material, and clears the session only after all of them.
     */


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

    /*
     * Wraps gateway calls in AppResult values and passes token() on each call. Usernames are trimmed,
     * lowercased and stripped of one leading "@" before they are sent. Listing or opening
     * conversations stores each peer's non-blank identity public key in peerKeys, keyed by
     * conversation id.
     */
    /**
     * The repository the UI talks to. Wraps the network gateway.
     */

    /** Resolves a username to a peer, or to null when there is no such user. */
    suspend fun findUser(username: String): AppResult<Peer?> {
        return try {
            // For example, "  @Alice " becomes "alice".
            AppResult.Ok(api.findUser(token(), username.trim().lowercase().removePrefix("@")).toPeer())
        } catch (failure: MessengerException) {
            // Only NotFound means "no such user" and becomes Ok(null). Every other error is
            // returned as Err.
            when (failure.error) {
                AppError.NotFound -> AppResult.Ok(null)
                else -> AppResult.Err(failure.error)
            }
        }
    }

    suspend fun block(userId: String): AppResult<Unit> = runApi {
        api.block(token(), userId)
    }

    suspend fun unblock(userId: String): AppResult<Unit> = runApi {
        api.unblock(token(), userId)
    }

    /**
     * Reports a user.
     */
    suspend fun report(userId: String, reason: String): AppResult<Unit> = runApi {
        api.report(token(), userId, reason)
    }

    suspend fun conversations(): AppResult<List<ConversationSummary>> = runApi {
        api.conversations(token()).map { dto ->
            dto.peer.identityPublicKey?.takeUnless { it.isBlank() }?.let { peerKeys[dto.id] = it }
            dto.toSummary(previewFor(dto))
        }
    }

    /**
     * Opens the conversation with [username].
     */
    suspend fun openConversation(username: String): AppResult<ConversationSummary> = runApi {
        val dto = api.openConversation(token(), username.trim().lowercase().removePrefix("@"))
        dto.peer.identityPublicKey?.takeUnless { it.isBlank() }?.let { peerKeys[dto.id] = it }
        // Called for its effect; the key itself is not needed here.
        ownKey(dto.id)
        // The summary is built locally, with an empty preview and the device clock's current time.
        ConversationSummary(
            id = dto.id,
            peer = dto.peer.toPeer(),
            lastMessage = "",
            lastAt = System.currentTimeMillis(),
        )
    }

    /*
     * Combines a remote messenger gateway with a local message store, so conversation state changes go
     * to the server and messages are read from a local cache that can be observed. syncThread reads
     * the cache to choose where the fetch resumes, writes the returned messages back, and records the
     * peer's identity key in the shared peerKeys map.
     */
    /** Mute/unmute and hide(delete-for-me) a conversation, confirmed server-side. */
    suspend fun setMuted(conversationId: String, muted: Boolean): AppResult<Unit> =
        runApi { api.setConversationState(token(), conversationId, muted, hidden = null) }

    suspend fun hideConversation(conversationId: String): AppResult<Unit> =
        runApi {
            api.setConversationState(token(), conversationId, muted = null, hidden = true)
            // Runs only after the server call returns without throwing.
            dao.clearConversation(conversationId) // drop it locally
        }

    fun cachedMessages(conversationId: String): Flow<List<ChatMessage>> =
        dao.observe(conversationId).map { list -> list.map { it.toDomain() } }

    /** Pull new messages since the newest cached one, persist them, return the peer. */
    suspend fun syncThread(conversationId: String): AppResult<Peer?> = runApi {
        // Only rows with a non-blank serverId count, so unsynced local rows never advance the
        // cursor; an empty cache gives 0.
        val sinceTs = dao.forConversation(conversationId).filter { it.serverId.isNotBlank() }.maxOfOrNull { it.createdAt } ?: 0L
        val resp = api.messages(token(), conversationId, sinceTs, limit = 50)
        // Remember the peer's identity key for this conversation.
        resp.peer?.identityPublicKey?.takeIf { it.isNotBlank() }?.let { peerKeys.putIfAbsent(conversationId, it) }
        // Messages that toEntity maps to null are dropped.
        val entities = resp.messages.mapNotNull { dto -> toEntity(dto, conversationId, readable(dto, conversationId)) }
        if (entities.isNotEmpty()) dao.upsert(entities)
        resp.peer?.toPeer()
    }


    /*
     * Queues outgoing chat messages locally, with the body encrypted, before handing each row to a
     * send attempt, and lets a queued row be retried or deleted by its client id.
     */

    /** Mint a random UUID `client_id`, enqueue as Queued, send. */
    suspend fun send(conversationId: String, body: String): AppResult<Unit> {
        val trimmed = body.trim()
        // Whitespace-only input trims to empty, so a body like "  " is rejected and no row is
        // written.
        if (trimmed.isEmpty()) return AppResult.Err(AppError.EmptyMessage)

        // no plaintext at rest before flush — seal the body at enqueue.
        val sealedBody = cipher.encrypt(trimmed) ?: return AppResult.Err(AppError.StorageUnavailable)

        // The client id is random on each call, so sending the same text twice gives two separate
        // rows.
        val clientId = UUID.randomUUID().toString()
        val row = ChatMessageEntity(
            localKey = "out:$clientId",
            conversationId = conversationId,
            serverId = "",
            senderId = sessionProvider().userId,
            bodyEnc = sealedBody,
            createdAt = System.currentTimeMillis(),
            readAt = null,
            reactionsJson = "[]",
            state = "Queued",
            failure = null,
            clientId = clientId,
        )
        // The row is stored before the send attempt, so a Queued copy exists locally before any
        // attempt runs.
        dao.upsert(listOf(row))
        return attempt(row)
    }

    /** Manual retry from a failed bubble. */
    suspend fun retry(clientId: String): AppResult<Unit> {
        // An unknown client id counts as nothing to do and reports success rather than an error.
        val row = dao.outbox().firstOrNull { it.clientId == clientId } ?: return AppResult.Ok(Unit)
        return attempt(row)
    }

    /** Drop a failed outbound row (the manual escape hatch). */
    suspend fun discard(clientId: String) {
        // The key must match the "out:" prefix that send used when it wrote the row.
        dao.delete("out:$clientId")
    }

    suspend fun markRead(conversationId: String): AppResult<Unit> =
        runApi { api.markRead(token(), conversationId) }

    /*
     * Sends a file into a conversation as an end-to-end encrypted attachment. sendFile checks for a
     * session, a plaintext size that fits and an attachment directory. It then encrypts the stream
     * into a temporary file there, uploads that file and sends an encrypted message whose payload
     * carries the upload id and a locally made attachment id. Gateway failures and other exceptions
     * come back as AppResult errors instead of being thrown.
     */

    /**
     * Encrypts a local file, uploads it as an attachment and sends the message that refers to it.
     * Failures map to an AppError.
     */
    suspend fun sendFile(
        conversationId: String,
        name: String,
        mime: String,
        source: InputStream,
        plainSize: Long,
        onProgress: (Float) -> Unit,
    ): AppResult<Unit> {
        // A missing session is reported as StorageUnavailable, the same error as a missing
        // directory.
        val session = e2ee
            ?: return AppResult.Err(AppError.StorageUnavailable)
        if (!AttachmentCipher.fits(plainSize)) {
            return AppResult.Err(AppError.AttachmentTooLarge)
        }
        val dir = attachmentDir ?: return AppResult.Err(AppError.StorageUnavailable)
        dir.mkdirs()
        var encrypted: File? = null
        return try {
            val handle = session.keyFor(conversationId)
            // With the dashes removed this gives 32 hex characters. The id is bound into the
            // cipher context together with the conversation id and is repeated in the payload.
            val attachmentId = UUID.randomUUID().toString().replace("-", "")
            val context = AttachmentCipher.context(conversationId, attachmentId)
            val out = File.createTempFile("out", ".att", dir)
            encrypted = out
            // Encrypt to the temporary file; returns the ciphertext size.
            val cipherSize = out.outputStream().use { os ->
                AttachmentCipher.encryptFile(handle, context, source, os)
            }
            // A ciphertext over AttachmentCipher.MAX_CIPHERTEXT_BYTES is refused before upload. The
            // finally block still deletes the file on this early return.
            if (cipherSize > AttachmentCipher.MAX_CIPHERTEXT_BYTES) {
                return AppResult.Err(AppError.AttachmentTooLarge)
            }

            // Upload the ciphertext.
            val up = api.uploadAttachment(token(), conversationId, out, onProgress)
            // Then send the encrypted message that refers to the attachment.
            val payload = MessagePayload.file(
                name,
                mime,
                plainSize,
                up.id,
                attachmentId,
            )
            // Each call makes a fresh id, so a retried sendFile sends under a new one.
            val clientMsgId = UUID.randomUUID().toString()
            val env = session.encrypt(
                conversationId,
                peerKeyFor(conversationId),
                MessagePayload.encode(payload),
            )
            api.sendWithAttachment(token(), conversationId, env, clientMsgId, up.id)
            onProgress(1f)
            AppResult.Ok(Unit)
        } catch (e: MessengerException) {
            // The gateway's own error is kept, and anything else becomes Unknown.
            AppResult.Err(e.error)
        } catch (e: Exception) {
            AppResult.Err(AppError.Unknown)
        } finally {
            encrypted?.delete()   // ciphertext is temporary, never retained
        }
    }

    /*
     * Fetches and decrypts chat attachments into a local cache directory, resolves per-conversation
     * peer keys from a map, and resends queued outbox rows. An attachment request passes a session and
     * directory check, a path-containment check and a cache-hit test. Only then is the attachment
     * downloaded to a temporary file, which is decrypted into the cache file.
     */

    /**
     * Downloads and decrypts the attachment referenced by an opened `payload`, caching the
     * plaintext under `attachmentDir`. A cached non-empty copy is returned without downloading.
     * The downloaded ciphertext is kept in a temporary file that is always deleted afterwards.
     */
    suspend fun fetchAttachment(
        conversationId: String,
        payload: MessagePayload,
    ): AppResult<File> {
        val e2ee = e2ee ?: return AppResult.Err(AppError.StorageUnavailable)
        val dir = attachmentDir ?: return AppResult.Err(AppError.StorageUnavailable)
        dir.mkdirs()
        // The name joins the attachment id with the hash of payload.n, so different n values for
        // the same id land in different files.
        val out = File(dir, "${payload.attachmentId}-${payload.n.hashCode()}")
        // Rejects a name whose canonical path leaves dir, such as an attachment id holding '..'
        // segments.
        if (!isInside(dir, out)) return AppResult.Err(AppError.Unknown)
        // An empty file counts as a miss and is overwritten by the download below.
        if (out.exists() && out.length() > 0) return AppResult.Ok(out)
        return try {
            val cipherFile = File.createTempFile("in-", ".att", dir)
            try {
                val ok = api.downloadAttachment(token(), conversationId, payload.attachmentId, cipherFile)
                // This early return still runs the finally block, so the temporary file is
                // deleted.
                if (!ok) return AppResult.Err(AppError.NotFound)
                val context = AttachmentCipher.context(conversationId, payload.nonce)
                // The file is sealed under the key of the message that carries it.
                val message = dao.forConversation(conversationId)
                    .firstOrNull { runCatching { it.toDomain().payload?.attachmentId }.getOrNull() == payload.attachmentId }
                val stored = message?.let { api.message(token(), it.serverId)?.body }.orEmpty()
                FileOutputStream(out).use { sink ->
                    val key = e2ee.keyOf(conversationId, stored)
                    AttachmentCipher.decryptFile(key, context, cipherFile.inputStream(), sink)
                }
                AppResult.Ok(out)
            } finally {
                cipherFile.delete()
            }
        } catch (t: MessengerException) {
            AppResult.Err(t.error)
        } catch (e: Exception) {
            AppResult.Err(AppError.Unknown)
        }
    }

    private fun isInside(dir: File, file: File): Boolean = try {
        val base = dir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        // Equality is excluded so dir itself never counts as inside; Path.startsWith compares
        // whole name elements, so a sibling such as dir2 does not match dir.
        target != base && target.startsWith(base)
    } catch (e: IOException) {
        false
    }

    /** Cached peer key for the conversation; falls back to a fresh fetch. */
    @Throws(MessengerException::class)
    private suspend fun peerKeyFor(conversationId: String): String =
        peerKeys[conversationId] ?: refreshPeerKey(conversationId)
            ?: throw MessengerException(AppError.Unknown, message = "no_peer_key")

    /** Retries every pending outbox row; returns how many were sent. */
    suspend fun flushOutbox(): Int {
        var sent = 0
        // A row is counted only when attempt returns Ok; other results leave the count unchanged.
        for (row in dao.outbox()) if (attempt(row) is AppResult.Ok) sent++
        return sent
    }

    /**
     * Delivers locally stored messages through the gateway; the cipher holds their bodies encrypted,
     * and end-to-end encryption is used only when an E2eeSession is supplied.
     */

    /**
     * One delivery attempt. When offline the row is marked `Queued`; any other failure marks it `Failed`.
     */
    private suspend fun attempt(row: ChatMessageEntity): AppResult<Unit> {
        // The row is marked Sending before any work, so it shows as in flight while decryption and
        // the network call run.
        dao.setState(row.localKey, "Sending", null)
        return try {
            val body = cipher.decrypt(row.bodyEnc)
            ownKey(row.conversationId)
            val sent =
                if (e2ee == null) {
                    api.send(token(), row.conversationId, body, row.clientId)
                } else {
                    // With no cached or refreshed key, the thrown MessengerException lands in the
                    // catch below as AppError.Unknown, so the row becomes Failed with
                    // SendFailure.Unknown.
                    val peer =
                        peerKeys[row.conversationId] ?: refreshPeerKey(row.conversationId)
                            ?: throw MessengerException(AppError.Unknown, message = "no_peer_key")
                    api.sendEncrypted(
                        token(), row.conversationId, e2ee.encrypt(row.conversationId, peer, body), row.clientId, 1,
                    )
                }
            val entity = toEntity(sent.message, row.conversationId, body)
            // The local row is deleted before the server copy is written; if toEntity returns
            // null, the message is left with no local row.
            dao.delete(row.localKey)
            entity?.let { dao.upsert(listOf(it)) }
            AppResult.Ok(Unit)
        } catch (e: MessengerException) {
            val failure =
                when (e.error) {
                    AppError.Offline -> SendFailure.Offline
                    AppError.Blocked -> SendFailure.Blocked
                    // These three content errors collapse into one Rejected failure.
                    AppError.Rejected, AppError.TooLong, AppError.EmptyMessage -> SendFailure.Rejected
                    AppError.StorageUnavailable -> SendFailure.StorageUnavailable
                    else -> SendFailure.Unknown
                }
            // Only Offline leaves the row Queued for a later attempt; for example, a Blocked error
            // gives state Failed with failure Blocked.
            val state = if (e.error == AppError.Offline) SendState.Queued else SendState.Failed
            dao.setState(row.localKey, state.name, failure.name)
            // The exception's retryAfterSeconds is passed through to the caller with the error.
            AppResult.Err(e.error, e.retryAfterSeconds)
        }
    }

    /*
     * Sends reactions and deletions to the messenger gateway using the current session's token, and
     * maps stored message rows back to domain messages by decrypting their bodies and reactions. Each
     * public call runs through runApi, so gateway exceptions become AppResult errors and nothing is
     * thrown to the caller. A reaction goes over the encrypted path only when an E2EE session, a
     * non-null emoji and a locally stored row for the message all exist. Peer public keys are looked
     * up per conversation in peerKeys, with refreshPeerKey as the fallback.
     */
    /**
     * Unless a map is passed in, peerKeys starts empty for each instance, so the first encrypted
     * reaction in a conversation relies on refreshPeerKey.
     */


    // ── Reactions & delete ────────────────────────────────────────────

    /**
     * React to a message with [emoji]. When an E2EE session, the emoji and
     * the stored message are all available, the reaction is sent encrypted;
     * otherwise it goes through the plain reaction endpoint.
     */
    suspend fun react(messageId: String, emoji: String?): AppResult<Unit> = runApi {
        val session = e2ee
        // A DAO failure counts the same as a missing row, so the reaction falls back to the plain
        // endpoint instead of failing.
        val row: ChatMessageEntity? = runCatching { dao.byServerId(messageId) }.getOrNull()
        // A null emoji always takes the plain endpoint, even when encryption is available.
        if (session == null || emoji == null || row == null) {
            api.react(token(), messageId, emoji)
            return@runApi
        }
        // The encrypted reaction is bound to the message's conversation and its peer key.
        val convId = row.conversationId
        // If neither the cache nor the refresh yields a key, the thrown MessengerException reaches
        // runApi and is returned as Err(AppError.Unknown).
        val peerPub = peerKeys[convId] ?: refreshPeerKey(convId)
            ?: throw MessengerException(AppError.Unknown, message = "no_peer_key")
        val envelope = session.encryptReaction(convId, messageId, peerPub, emoji)
        api.reactEncrypted(token(), messageId, envelope, 1)
    }

    /** Delete (unsend) one of my own messages. */
    suspend fun deleteMessage(messageId: String): AppResult<Unit> = runApi {
        api.deleteMessage(token(), messageId)
        dao.byServerId(messageId)?.let { dao.delete(it.localKey) }
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private suspend fun token(): String = sessionProvider().token

    // A MessengerException keeps its error and retry hint; for example, retryAfterSeconds = 30
    // yields Err(error, 30). Every other Throwable collapses to Err(AppError.Unknown) with no
    // retry hint.
    private suspend fun <T> runApi(block: suspend () -> T): AppResult<T> = try {
        AppResult.Ok(block())
    } catch (e: MessengerException) {
        AppResult.Err(e.error, e.retryAfterSeconds)
    } catch (e: Throwable) {
        AppResult.Err(AppError.Unknown)
    }

    /** Map a persisted row to its domain model, decrypting the body. */
    internal fun ChatMessageEntity.toDomain(): ChatMessage {
        // Decryption or decoding failures are not caught here, so a bad body makes the whole
        // mapping throw.
        val payload = MessagePayload.decode(cipher.decrypt(bodyEnc))
        return ChatMessage(
            id = serverId,
            senderId = senderId,
            body = if (payload.isFile) MessagePayload.preview(payload) else payload.x,
            createdAt = createdAt,
            readAt = readAt,
            reactions = runCatching {
                // Reactions may be stored encrypted or as plain JSON.
                val raw = runCatching { cipher.decrypt(reactionsJson) }.getOrNull() ?: reactionsJson
                // If decryption fails, reactionsJson is parsed as plain JSON; malformed JSON
                // yields an empty reaction list.
                json.decodeFromString(ListSerializer(ReactionDto.serializer()), raw)
                    .map { Reaction(it.userId, it.emoji) }
            }.getOrDefault(emptyList()),
            clientId = clientId,
            state = runCatching { SendState.valueOf(state) }.getOrDefault(SendState.Sent),
            failure = failure?.let { runCatching { SendFailure.valueOf(it) }.getOrNull() },
            payload = if (payload.isFile) payload else null,
        )
    }

    /*
     * Builds readable message text and conversation previews, preferring the newest locally cached row
     * (decrypted with the local cipher) and falling back to server fields. With an end-to-end session,
     * sealed bodies are decrypted using this device's wrapped conversation key, which is fetched from
     * the server or derived and uploaded, then kept in an in-memory map. Without a session, bodies
     * pass through unchanged.
     */


    private suspend fun previewFor(dto: ConversationDto): String {
        // A failed read or decrypt becomes null, so the preview falls back to the server fields.
        val cached = runCatching { dao.forConversation(dto.id) }.getOrNull()?.lastOrNull()
        val decrypted = cached?.let { row -> runCatching { cipher.decrypt(row.bodyEnc) }.getOrNull() }
        if (decrypted != null && decrypted.isNotBlank()) return decrypted
        // A lastMessageEnc of 1 shows a fixed placeholder string instead of the server's
        // lastMessage.
        return if (dto.lastMessageEnc == 1) "رسالة مشفّرة" else dto.lastMessage
    }

    /** Resolve the readable body of a message, decrypting end-to-end when it is sealed. */
    private suspend fun readable(dto: MessageDto, conversationId: String): String {
        val session = e2ee ?: return dto.body
        // An enc of 0 marks a plaintext body.
        if (dto.enc == 0) return dto.body
        val wrapped = ownKey(conversationId)
        return session.decryptOrNull(conversationId, dto.body, dto.enc, wrapped)
            ?: "تعذر فك تشفير هذه الرسالة"
    }

    /** This device's wrapped conversation key, derived once and cached per conversation. */
    private suspend fun ownKey(conversationId: String): String? {
        val session = e2ee ?: return null
        ownKeys[conversationId]?.let { return it }
        // Prefer a stored copy if one already exists on the server.
        runCatching { api.getConversationKey(token(), conversationId) }.getOrNull()
            ?.takeIf { it.isNotBlank() }?.let {
                ownKeys[conversationId] = it
                return it
            }
        // Otherwise derive one and store it on the server.
        val derived = runCatching { session.myWrappedKey(conversationId) }.getOrNull() ?: return null
        // An upload failure is ignored, so the derived key is still cached and returned.
        runCatching { api.putConversationKey(token(), conversationId, derived) }
        ownKeys[conversationId] = derived
        return derived
    }



    // Refresh the peers' identity keys from the conversation list and return the one for
    // [conversationId]. A failed fetch is ignored and blank keys are skipped. The keys are
    // stored as returned, without verification. Returns null if no key is known for the peer.
    private suspend fun refreshPeerKey(conversationId: String): String? {
        runCatching { api.conversations(token()) }.getOrNull()?.forEach { conv ->
            conv.peer.identityPublicKey?.takeIf { it.isNotBlank() }?.let { peerKeys[conv.id] = it }
        }
        return peerKeys[conversationId]
    }

    // Announce this device's identity public key and, when a [recoveryCode] is given, store
    // a backup made with it. Does nothing without an E2EE session. Best-effort: a failure of
    // either step is ignored and doesn't stop the other.
    private suspend fun publishIdentity(recoveryCode: String?) {
        val engine = e2ee ?: return
        runCatching { api.putIdentityKey(token(), engine.publicKeyBase64()) }
        if (recoveryCode != null) {
            runCatching { api.putBackup(token(), engine.backup(recoveryCode)) }
        }
    }

    /*
     * Converts a server message into a local ChatMessageEntity: the body is encrypted first, reactions
     * pass through the optional E2eeSession when one is set, and the reaction list is stored as JSON.
     * AuthResponseLite is a plain value holder.
     */
    /**
     * Turns a remote message into a local entity. Encrypted reactions are decrypted (and dropped when
     * that fails); the reactions are stored as JSON, encrypted when the cipher allows it.
     */
    private suspend fun toEntity(
        dto: MessageDto,
        conversationId: String,
        body: String = dto.body,
    ): ChatMessageEntity? {
        // Because this runs first, a failed body encryption returns null before any reaction is
        // decrypted.
        val stored = cipher.encrypt(body) ?: return null // body can't be encrypted → don't persist
        val session = e2ee
        val reactions = if (session != null) {
            // mapNotNull drops each reaction whose decryption yields null, so three reactions with
            // one failure store two.
            dto.reactions.mapNotNull { reaction ->
                when (reaction.enc) {
                    0 -> ReactionDto(reaction.userId, reaction.emoji) // plaintext — already readable
                    else -> session.decryptReactionOrNull(
                        conversationId, dto.id, reaction.emoji, reaction.enc, ownKey(conversationId),
                    )?.let { ReactionDto(reaction.userId, it) }
                }
            }
        } else {
            // Without a session, enc is ignored and every emoji is copied as received.
            dto.reactions.map { ReactionDto(it.userId, it.emoji) }
        }
        // The local id prefixes the server id, so server id 42 gives srv:42.
        return ChatMessageEntity(
            localKey = "srv:${dto.id}",
            conversationId = conversationId,
            serverId = dto.id,
            senderId = dto.senderId,
            bodyEnc = stored,
            createdAt = dto.createdAt,
            readAt = dto.readAt,
            reactionsJson = cipher.encrypt(json.encodeToString(ListSerializer(ReactionDto.serializer()), reactions))
                ?: json.encodeToString(ListSerializer(ReactionDto.serializer()), reactions),
            state = "Sent",
            failure = null,
            clientId = "",
        )
    }

    data class AuthResponseLite(
        val token: String,
        val userId: String,
        val username: String,
        val displayName: String,
    )

}
