/*
 * Serializable send reply; when a field is absent, decoding falls back to an empty MessageDto and
 * a null deduplicated.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val message: MessageDto = MessageDto(),
    val deduplicated: Boolean? = null,
)
