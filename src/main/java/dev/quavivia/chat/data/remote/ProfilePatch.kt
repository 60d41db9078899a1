/*
 * Serializable holder for optional profile fields, each null unless given.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePatch(
    val displayName: String? = null,
    val bio: String? = null,
    val showPresence: Boolean? = null,
)
