/*
 * Serializable summary of one conversation: its peer, last message, counters and mute flag.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes.
 */
@Serializable
data class ConversationDto(
    val id: String = "",
    val peer: PeerDto = PeerDto(),
    val lastMessage: String = "",
    val lastAt: Long = 0L,
    val lastMessageEnc: Int = 0,
    val unread: Int = 0,
    val muted: Boolean = false,
)
