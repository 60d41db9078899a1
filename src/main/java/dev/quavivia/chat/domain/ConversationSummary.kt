/*
 * One conversation's non-null peer, latest message and time, unread count and mute flag.
 */
package dev.quavivia.chat.domain

data class ConversationSummary(
    val id: String,
    val peer: Peer,
    val lastMessage: String,
    val lastAt: Long,
    val unread: Int = 0,
    val muted: Boolean = false,
)
