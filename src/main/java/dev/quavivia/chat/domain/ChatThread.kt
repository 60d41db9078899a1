package dev.quavivia.chat.domain

/**
 * A conversation: the other party (may be null) plus its messages.
 */
data class ChatThread(val peer: Peer?, val messages: List<ChatMessage>)
