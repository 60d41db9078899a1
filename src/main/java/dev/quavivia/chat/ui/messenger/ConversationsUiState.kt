/*
 * Holds the state of the conversation list and its peer search; a default-built state starts
 * loading, with no conversations, error or search result.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.domain.ConversationSummary
import dev.quavivia.chat.domain.Peer

data class ConversationsUiState(
    val loading: Boolean = true,
    val conversations: List<ConversationSummary> = emptyList(),
    val error: AppError? = null,
    val query: String = "",
    val searching: Boolean = false,
    val searchResult: Peer? = null,
    val searchMissed: Boolean = false,
)
