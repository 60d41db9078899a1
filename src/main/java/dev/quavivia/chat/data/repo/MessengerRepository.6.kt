/*
 * Queues outgoing chat messages locally, with the body encrypted, before handing each row to a
 * send attempt, and lets a queued row be retried or deleted by its client id.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.local.BodyCipher
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.data.prefs.StoredSession
import dev.quavivia.chat.data.remote.MessengerGateway
import java.util.UUID

class MessengerRepository(
    private val api: MessengerGateway,
    private val dao: ChatMessageDao,
    private val sessionProvider: suspend () -> StoredSession,
    private val cipher: BodyCipher,
) {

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
            id = "out:$clientId",
            conversationId = conversationId,
            messageId = "",
            senderId = sessionProvider().userId,
            body = sealedBody,
            createdAt = System.currentTimeMillis(),
            null,
            attachmentsJson = "[]",
            serverStatus = "Queued",
            failureReason = null,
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
}
