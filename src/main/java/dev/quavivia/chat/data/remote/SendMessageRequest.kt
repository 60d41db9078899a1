/*
 * Serializable payload for sending a message; enc defaults to 0, attachmentId to null.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val body: String,
    val clientId: String,
    val enc: Int = 0,
    val attachmentId: String? = null,
)
