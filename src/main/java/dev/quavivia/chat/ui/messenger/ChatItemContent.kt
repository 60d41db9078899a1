/*
 * Draws one chat message bubble for a list index, deciding whether the message is the user's own
 * and wiring click, retry and discard actions back to that message.
 */
package dev.quavivia.chat.ui.messenger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import dev.quavivia.chat.domain.ChatMessage

/** Renders the item's content at the given list index. */
internal class ChatItemContent(
    private val items: List<ChatMessage>,
    private val state: ThreadUiState,
    private val bubbleMine: Color,
    private val bubbleMineInk: Color,
    private val onRetry: (ChatMessage) -> Unit,
    private val onDiscard: (ChatMessage) -> Unit,
    private val selected: MutableState<ChatMessage?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val message = items[i]
        // A message counts as own when its sender equals state.myId, and also when the sender id
        // is blank.
        val mine = message.senderId == state.myId || message.senderId.isBlank()
        MessageBubble(
            m = message,
            mine = mine,
            bubble = bubbleMine,
            ink = bubbleMineInk,
            // Clicking stores this message in the shared selected state, where observers of that
            // state see it.
            onClick = { selected.value = message },
            onRetry = { onRetry(message) },
            onDiscard = { onDiscard(message) },
        )
    }
}
