/*
 * Maps a list index to a content type, possibly null, via the content-type function on the message
 * there.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.domain.ChatMessage

/** Returns the content type at the given list index. */
internal class ChatItemsTypeLookup(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
