package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

// ── Backup DTOs ──

@Serializable
data class BackupRequest(
    val encryptedBackup: String
)
