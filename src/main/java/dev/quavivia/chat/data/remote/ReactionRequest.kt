/*
 * Serializable reaction payload, where emoji defaults to null and enc to 0.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(
    val emoji: String? = null,
    val enc: Int = 0,
)
