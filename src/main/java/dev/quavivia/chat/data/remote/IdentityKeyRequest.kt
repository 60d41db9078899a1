/*
 * Serializable request body that carries one identity public key as a string.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class IdentityKeyRequest(
    val identityPublicKey: String
)
