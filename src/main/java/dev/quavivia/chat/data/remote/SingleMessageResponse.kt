/*
 * Serializable wrapper for one MessageDto, which falls back to an empty MessageDto when the field
 * is missing.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class SingleMessageResponse(
    val message: MessageDto = MessageDto(),
)
