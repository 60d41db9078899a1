/*
 * Serializable login payload that pairs a username with a device secret string.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val deviceSecret: String
)
