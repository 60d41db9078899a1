/*
 * One page of a conversation's messages, with the peer when the server sends it.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val messages: List<MessageDto> = emptyList(),
    val peer: PeerDto? = null,
)
