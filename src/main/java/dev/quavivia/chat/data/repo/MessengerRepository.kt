/*
 * Maps remote peer and conversation DTOs to domain types; conversation mapping reuses the peer
 * mapping.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.data.remote.ConversationDto
import dev.quavivia.chat.data.remote.PeerDto
import dev.quavivia.chat.domain.ConversationSummary
import dev.quavivia.chat.domain.Peer

fun PeerDto.toPeer(): Peer = Peer(
  id = id,
  username = username,
  displayName = displayName.ifBlank { username },
  bio = bio,
  hasAvatar = hasAvatar,
  online = online,
)

/**
 * The preview defaults to the DTO's last message, but callers may pass other text.
 */
fun ConversationDto.toSummary(preview: String = lastMessage): ConversationSummary =
  ConversationSummary(
    id = id,
    peer = peer.toPeer(),
    lastMessage = preview,
    lastAt = lastAt,
    unread = unread,
    muted = muted,
  )
