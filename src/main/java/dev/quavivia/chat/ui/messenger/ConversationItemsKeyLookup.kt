/*
 * Maps a list index to a key by applying the key function to the conversation summary stored at
 * that index.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.domain.ConversationSummary

/** Returns the item key at the given list index. */
internal class ConversationItemsKeyLookup(
    private val key: (ConversationSummary) -> Any,
    private val items: List<ConversationSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
