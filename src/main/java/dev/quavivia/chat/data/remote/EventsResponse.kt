/*
 * Decodes one page of feed events with a cursor and flags; absent fields take their defaults.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EventsResponse(
    val events: List<FeedEvent> = emptyList(),
    val cursor: Long = 0L,
    val hasMore: Boolean = false,
    val reset: Boolean = false
)
