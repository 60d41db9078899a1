/*
 * Decodes one feed event; absent fields become empty strings or zero.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FeedEvent(
    val type: String = "",
    val cursor: Long = 0L,
    val conversationId: String = "",
    val messageId: String = ""
)
