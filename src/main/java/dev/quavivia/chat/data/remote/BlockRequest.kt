/*
 * Serializable request body that carries a single user id for blocking.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable data class BlockRequest(val userId: String)
