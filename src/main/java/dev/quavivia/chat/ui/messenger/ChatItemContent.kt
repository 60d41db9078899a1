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
        val with = items[i]
        // A message counts as own when its sender equals state.myId, and also when the sender id
        // is blank.
        val mine = with.senderId == state.myId || with.senderId.isBlank()
        // Clicking stores this message in the shared selected state, where observers of that state
        // see it.
        val selectMessage = { -> selected.value = with }
        val retry = { -> onRetry(with) }
        val discard = { -> onDiscard(with) }
        MessageBubble(
            m = with,
            mine = mine,
            bubble = bubbleMine,
            ink = bubbleMineInk,
            onClick = { selectMessage.invoke() },
            onRetry = { retry.invoke() },
            onDiscard = { discard.invoke() },
        )
    }
}
