/*
 * Supplies a content-type function that returns null for every chat message.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.domain.ChatMessage

/** Default content type lambda: every item gets a null content type. */
internal object ChatItemsDefaultContentType : (ChatMessage) -> Any? {
    override fun invoke(item: ChatMessage) = null
}
