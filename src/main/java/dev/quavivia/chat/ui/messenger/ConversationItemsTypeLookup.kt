/*
 * Maps a list index to a nullable content type by applying the content-type function to the
 * conversation summary at that index.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.domain.ConversationSummary

/** Returns the content type at the given list index. */
internal class ConversationItemsTypeLookup(
    private val contentType: (ConversationSummary) -> Any?,
    private val items: List<ConversationSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
