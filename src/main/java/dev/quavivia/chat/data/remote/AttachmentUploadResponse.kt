/*
 * Serializable id and size pair. The defaults let decoding succeed when either field is missing.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentUploadResponse(
    val id: String = "",
    val size: Long = 0,
)
