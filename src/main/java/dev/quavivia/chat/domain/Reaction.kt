package dev.quavivia.chat.domain

/** One user's emoji on a message. */
data class Reaction(val userId: String, val emoji: String)
