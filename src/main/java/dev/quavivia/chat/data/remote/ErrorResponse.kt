/*
 * Decoded error body; a missing error gives an empty string, and a missing retry_after gives zero.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponse(
    val error: String = "",
    @SerialName("retry_after") val retryAfter: Int = 0,
)
