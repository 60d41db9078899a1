/*
 * Optional muted and hidden flags for a conversation, both null by default.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ConversationStatePatch(
    val muted: Boolean? = null,
    val hidden: Boolean? = null,
)
