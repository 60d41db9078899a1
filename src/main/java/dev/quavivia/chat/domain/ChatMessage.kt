/*
 * Immutable message record; by default a message is sent, with no read time, reactions, failure or
 * payload.
 */
package dev.quavivia.chat.domain

import dev.quavivia.chat.crypto.MessagePayload

data class ChatMessage(
    val id: String,
    val senderId: String,
    val body: String,
    val createdAt: Long,
    val readAt: Long? = null,
    val reactions: List<Reaction> = emptyList(),
    val clientId: String = "",
    val state: SendState = SendState.Sent,
    val failure: SendFailure? = null,
    /** Optional structured content carried alongside `body`. */
    val payload: MessagePayload? = null)
