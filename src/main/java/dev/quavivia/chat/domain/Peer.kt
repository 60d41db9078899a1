/*
 * A participant's profile; bio defaults to empty, and the avatar and online flags default to
 * false.
 */
package dev.quavivia.chat.domain

data class Peer(
    val id: String,
    val username: String,
    val displayName: String,
    val bio: String = "",
    val hasAvatar: Boolean = false,
    val online: Boolean = false,
)
