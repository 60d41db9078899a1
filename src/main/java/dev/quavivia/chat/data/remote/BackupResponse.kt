/*
 * Serializable backup reply; an absent encryptedBackup key decodes to an empty string.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BackupResponse(
    val encryptedBackup: String = ""
)
