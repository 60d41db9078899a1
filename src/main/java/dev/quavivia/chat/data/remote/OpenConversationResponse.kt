/*
 * Serializable reply holding a conversation id and its peer; missing keys decode to the defaults.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OpenConversationResponse(
    val id: String = "",
    val peer: PeerDto = PeerDto(),
)
