/*
 * Decodes a conversations list, which becomes empty when the field is absent.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ConversationsResponse(
    val conversations: List<ConversationDto> = emptyList(),
)
