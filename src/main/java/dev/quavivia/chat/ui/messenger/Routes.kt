/*
 * Builds navigation routes; each argument is URI-encoded so names with spaces or slashes survive.
 */
package dev.quavivia.chat.ui.messenger

import android.net.Uri

object Routes {
    fun chat(conversationId: String, name: String, peerId: String): String =
        "chat/${Uri.encode(conversationId)}/${Uri.encode(name)}/${Uri.encode(peerId)}"
}
