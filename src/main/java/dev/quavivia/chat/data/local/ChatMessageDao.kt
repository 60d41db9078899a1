package dev.quavivia.chat.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatMessageDao {
    @Upsert
    suspend fun upsert(messages: List<ChatMessageEntity>)

    @Query("SELECT * FROM chat_messages WHERE conversationId = ? ORDER BY createdAt ASC")
    fun observe(conversationId: String): Flow<List<ChatMessageEntity>>

    @Query("SELECT * FROM chat_messages WHERE conversationId = ? ORDER BY createdAt ASC")
    suspend fun forConversation(conversationId: String): List<ChatMessageEntity>

    @Query("SELECT * FROM chat_messages WHERE serverId = ? LIMIT 1")
    suspend fun byServerId(serverId: String): ChatMessageEntity?

    @Query("SELECT * FROM chat_messages WHERE state IN ('Queued', 'Sending') ORDER BY createdAt ASC LIMIT 50")
    suspend fun outbox(): List<ChatMessageEntity>

    @Query("DELETE FROM chat_messages WHERE localKey = ?")
    suspend fun delete(localKey: String)

    @Query("UPDATE chat_messages SET state = ?, failure = ? WHERE localKey = ?")
    suspend fun setState(localKey: String, state: String, failure: String?)

    @Query("DELETE FROM chat_messages WHERE conversationId = ?")
    suspend fun clearConversation(conversationId: String)

    @Query("DELETE FROM chat_messages")
    suspend fun clearAll()
}
