/*
 * Supplies a content-type function that returns null for every chat message.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.domain.ChatMessage

/** Default content type lambda: every item gets a null content type. */
internal object ChatItemsDefaultKey : (ChatMessage) -> Any? {
    override fun invoke(p1: ChatMessage) = null
}
