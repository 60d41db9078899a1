/*
 * Holds a serializable authentication reply; missing fields decode to empty strings, and a missing
 * recoveryCode decodes to null.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    @SerialName("userId")
    val userId: String = "",
    val token: String = "",
    val username: String = "",
    @SerialName("recoveryCode")
    val recoveryCode: String? = null
)
