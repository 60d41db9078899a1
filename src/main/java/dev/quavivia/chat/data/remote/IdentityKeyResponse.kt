/*
 * Serializable identity key payload; absent fields decode as an empty key and version 1.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class IdentityKeyResponse(
    val identityPublicKey: String = "",
    val keyVersion: Int = 1
)
