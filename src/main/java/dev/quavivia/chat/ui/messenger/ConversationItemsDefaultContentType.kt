/*
 * Supplies a content-type function that returns null for every conversation summary it receives.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.domain.ConversationSummary

/** Default content type lambda: every item gets a null content type. */
internal object ConversationItemsDefaultContentType : (ConversationSummary) -> Any? {
    override fun invoke(item: ConversationSummary) = null
}
