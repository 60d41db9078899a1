/*
 * Serializable key payload; absent JSON fields decode to the declared defaults.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WrappedKeyResponse(
  val wrappedKey: String = "",
  val keyVersion: Int = 1,
  val updatedAt: Long = 0,
)
