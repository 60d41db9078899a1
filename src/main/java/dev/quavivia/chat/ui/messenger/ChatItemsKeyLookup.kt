/*
 * Maps a list index to a key by applying the key function to the message at that index.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.domain.ChatMessage

/** Returns the item key at the given list index. */
internal class ChatItemsKeyLookup(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
