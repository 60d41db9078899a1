/*
 * Serializable registration payload with username, display name and device secret, all required.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val username: String,
    val displayName: String,
    val deviceSecret: String,
)
