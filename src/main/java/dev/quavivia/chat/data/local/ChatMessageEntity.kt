/*
 * One row of the chat_messages table; the column order is the constructor order that
 * ChatMessageDao_Impl reads.
 */
package dev.quavivia.chat.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey val localKey: String,
    val conversationId: String,
    val serverId: String,
    val senderId: String,
    val bodyEnc: String,
    val createdAt: Long,
    val readAt: Long?,
    val reactionsJson: String,
    val state: String,
    val failure: String?,
    val clientId: String,
)
