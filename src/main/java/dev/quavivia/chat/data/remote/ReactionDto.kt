package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

// ── Reactions ─────────────────────────────────────────────────────────────────

@Serializable
data class ReactionDto(val userId: String = "", val emoji: String = "", val enc: Int = 0)
