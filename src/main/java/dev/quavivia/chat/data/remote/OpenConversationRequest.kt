/*
 * Serializable request body carrying one required username, like openConversation's parameter.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OpenConversationRequest(
    val username: String,
)
