/*
 * Serializable recovery payload with username, recovery code and device secret, all required.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecoverRequest(
    val username: String,
    val recoveryCode: String,
    val deviceSecret: String,
)
