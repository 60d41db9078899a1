/*
 * Combines a remote messenger gateway with a local message store, so conversation state changes go
 * to the server and messages are read from a local cache that can be observed. syncThread reads
 * the cache to choose where the fetch resumes, writes the returned messages back, and records the
 * peer's identity key in the shared peerKeys map.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.remote.MessengerGateway
import dev.quavivia.chat.domain.ChatMessage
import dev.quavivia.chat.domain.Peer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class MessengerRepository(
    private val api: MessengerGateway,
    private val dao: ChatMessageDao,
    private val peerKeys: MutableMap<String, String>,
) {
    /** Mute/unmute and hide(delete-for-me) a conversation, confirmed server-side. */
    suspend fun setMuted(conversationId: String, muted: Boolean): AppResult<Unit> =
        runApi { api.setConversationState(token(), conversationId, muted, hideForMe = null) }

    suspend fun hideConversation(conversationId: String): AppResult<Unit> =
        runApi {
            api.setConversationState(token(), conversationId, muted = null, hideForMe = true)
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
        val resp = api.messages(token(), conversationId, sinceTs, pageSize = 50)
        // Remember the peer's identity key for this conversation.
        resp.peer?.identityPublicKey?.takeIf { it.isNotBlank() }?.let { peerKeys.putIfAbsent(conversationId, it) }
        // Messages that toEntity maps to null are dropped.
        val entities = resp.messages.mapNotNull { dto -> toEntity(dto, conversationId, readable(dto, conversationId)) }
        if (entities.isNotEmpty()) dao.upsert(entities)
        resp.peer?.toPeer()
    }

}
