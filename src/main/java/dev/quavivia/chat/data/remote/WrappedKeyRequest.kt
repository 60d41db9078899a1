/*
 * Serializable request body that carries a wrapped key string, with a key version that defaults to
 * 1.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class WrappedKeyRequest(
    val wrappedKey: String,
    val keyVersion: Int = 1,
)
