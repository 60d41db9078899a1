/*
 * Serializable holder for an unread count, which decodes as 0 when the field is missing.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class UnreadResponse(
    val unread: Int = 0,
)
