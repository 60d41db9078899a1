/*
 * Wraps gateway calls in AppResult values and passes token() on each call. Usernames are trimmed,
 * lowercased and stripped of one leading "@" before they are sent. Listing or opening
 * conversations stores each peer's non-blank identity public key in peerKeys, keyed by
 * conversation id.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.remote.MessengerException
import dev.quavivia.chat.data.remote.MessengerGateway
import dev.quavivia.chat.domain.ConversationSummary
import dev.quavivia.chat.domain.Peer
import java.util.concurrent.ConcurrentHashMap

/**
 * The repository the UI talks to. Wraps the network gateway.
 */
class MessengerRepository(
    private val api: MessengerGateway,
) {
    /**
     * Maps conversation id to the peer's identity public key. ConcurrentHashMap allows overlapping
     * suspend calls to write here.
     */
    private val peerKeys: MutableMap<String, String> = ConcurrentHashMap()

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
            preview = "",
            updatedAtMillis = System.currentTimeMillis(),
        )
    }
}
