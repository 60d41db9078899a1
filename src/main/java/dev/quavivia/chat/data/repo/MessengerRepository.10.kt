/*
 * Sends reactions and deletions to the messenger gateway using the current session's token, and
 * maps stored message rows back to domain messages by decrypting their bodies and reactions. Each
 * public call runs through runApi, so gateway exceptions become AppResult errors and nothing is
 * thrown to the caller. A reaction goes over the encrypted path only when an E2EE session, a
 * non-null emoji and a locally stored row for the message all exist. Peer public keys are looked
 * up per conversation in peerKeys, with refreshPeerKey as the fallback.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.crypto.MessagePayload
import dev.quavivia.chat.data.local.BodyCipher
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.data.prefs.StoredSession
import dev.quavivia.chat.data.remote.MessengerException
import dev.quavivia.chat.data.remote.MessengerGateway
import dev.quavivia.chat.data.remote.ReactionDto
import dev.quavivia.chat.domain.ChatMessage
import dev.quavivia.chat.domain.Reaction
import dev.quavivia.chat.domain.SendFailure
import dev.quavivia.chat.domain.SendState
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Unless a map is passed in, peerKeys starts empty for each instance, so the first encrypted
 * reaction in a conversation relies on refreshPeerKey.
 */
class MessengerRepository(
    private val api: MessengerGateway,
    private val dao: ChatMessageDao,
    private val sessionProvider: suspend () -> StoredSession,
    private val cipher: BodyCipher,
    private val e2ee: E2eeSession? = null,
    private val peerKeys: MutableMap<String, String> = mutableMapOf(),
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) {

    private companion object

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
        val authToken = token()
        val envelope = session.encryptReaction(convId, messageId, peerPub, emoji)
        api.reactEncrypted(authToken, messageId, envelope, 1)
    }

    /** Delete (unsend) one of my own messages. */
    suspend fun deleteMessage(messageId: String): AppResult<Unit> = runApi {
        api.deleteMessage(token(), messageId)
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
    private fun ChatMessageEntity.toDomain(): ChatMessage {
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
            sendState = runCatching { SendState.valueOf(state) }.getOrDefault(SendState.Sent),
            sendFailure = failure?.let { runCatching { SendFailure.valueOf(it) }.getOrNull() },
            attachment = if (payload.isFile) payload else null,
        )
    }
}
