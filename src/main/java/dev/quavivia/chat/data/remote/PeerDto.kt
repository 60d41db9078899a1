/*
 * Serializable peer profile with an optional identity key.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults, so keyVersion becomes 1 and identityPublicKey becomes null.
 */
@Serializable
data class PeerDto(
    val id: String = "",
    val username: String = "",
    val displayName: String = "",
    val bio: String = "",
    val hasAvatar: Boolean = false,
    val online: Boolean = false,
    val identityPublicKey: String? = null,
    val keyVersion: Int = 1,
)
