/*
 * Draws one conversation row for a list index and sends its click to the open-chat callback with
 * that row's summary.
 */
package dev.quavivia.chat.ui.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.quavivia.chat.domain.ConversationSummary

/** Renders the item's content at the given list index. */
internal class ConversationItemContent(
    private val items: List<ConversationSummary>,
    private val onOpenChat: (ConversationSummary) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val item = items[i]
        ConversationRow(
            summary = item,
            // Captures this row's summary so a click opens the conversation the row was drawn for.
            onClick = { onOpenChat(item) },
        )
    }
}
