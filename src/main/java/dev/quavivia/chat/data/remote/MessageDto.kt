/*
 * Holds one chat message as serialized remote data, with its reactions, an optional attachment and
 * timestamps.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any key.
 */
@Serializable
data class MessageDto(
    val id: String = "",
    val senderId: String = "",
    val body: String = "",
    val createdAt: Long = 0L,
    val readAt: Long? = null,
    val reactions: List<ReactionDto> = emptyList(),
    val enc: Int = 0,
    val attachmentId: String? = null,
    val attachmentSize: Long? = null
)
