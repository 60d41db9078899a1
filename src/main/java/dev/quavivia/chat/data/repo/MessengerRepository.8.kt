/*
 * Fetches and decrypts chat attachments into a local cache directory, resolves per-conversation
 * peer keys from a map, and resends queued outbox rows. An attachment request passes a session and
 * directory check, a path-containment check and a cache-hit test. Only then is the attachment
 * downloaded to a temporary file, which is decrypted into the cache file.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.crypto.AttachmentCipher
import dev.quavivia.chat.crypto.MessagePayload
import dev.quavivia.chat.data.local.BodyCipher
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.data.remote.MessengerException
import dev.quavivia.chat.data.remote.MessengerGateway
import kotlin.io.use

class MessengerRepository(
    private val api: MessengerGateway,
    private val dao: ChatMessageDao,
    private val cipher: BodyCipher,
    private val e2ee: E2eeSession?,
    private val attachmentDir: java.io.File?,
) {
    /** Peer keys cached per conversation id. */
    private val peerKeys = mutableMapOf<String, String>()

    /**
     * Downloads and decrypts the attachment referenced by an opened `payload`, caching the
     * plaintext under `attachmentDir`. A cached non-empty copy is returned without downloading.
     * The downloaded ciphertext is kept in a temporary file that is always deleted afterwards.
     */
    suspend fun fetchAttachment(
        conversationId: String,
        payload: MessagePayload,
    ): AppResult<java.io.File> {
        val e2ee = e2ee ?: return AppResult.Err(AppError.StorageUnavailable)
        val dir = attachmentDir ?: return AppResult.Err(AppError.StorageUnavailable)
        dir.mkdirs()
        // The name joins the attachment id with the hash of payload.n, so different n values for
        // the same id land in different files.
        val out = java.io.File(dir, "${payload.attachmentId}-${payload.n.hashCode()}")
        // Rejects a name whose canonical path leaves dir, such as an attachment id holding '..'
        // segments.
        if (!isInside(dir, out)) return AppResult.Err(AppError.Unknown)
        // An empty file counts as a miss and is overwritten by the download below.
        if (out.exists() && out.length() > 0) return AppResult.Ok(out)
        return try {
            val cipherFile = java.io.File.createTempFile("in", ".att", dir)
            try {
                val ok = api.downloadAttachment(token(), conversationId, payload.attachmentId, cipherFile)
                // This early return still runs the finally block, so the temporary file is
                // deleted.
                if (!ok) return AppResult.Err(AppError.NotFound)
                val context = AttachmentCipher.context(conversationId, payload.nonce)
                java.io.FileOutputStream(out).use { sink ->
                    val key = e2ee.keyFor(conversationId)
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

    private fun isInside(dir: java.io.File, file: java.io.File): Boolean = try {
        val base = dir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        // Equality is excluded so dir itself never counts as inside; Path.startsWith compares
        // whole name elements, so a sibling such as dir2 does not match dir.
        target != base && target.startsWith(base)
    } catch (e: java.io.IOException) {
        false
    }

    /** Cached peer key for the conversation; falls back to a fresh fetch. */
    @Throws(MessengerException::class)
    private suspend fun peerKeyFor(conversationId: String): String =
        peerKeys[conversationId] ?: refreshPeerKey(conversationId)
            ?: throw MessengerException(AppError.Unknown, cause = "no_peer_key")

    /** Retries every pending outbox row; returns how many were sent. */
    suspend fun flushOutbox(): Int {
        var sent = 0
        // A row is counted only when attempt returns Ok; other results leave the count unchanged.
        for (row in dao.outbox()) if (attempt(row) is AppResult.Ok) sent++
        return sent
    }
}
