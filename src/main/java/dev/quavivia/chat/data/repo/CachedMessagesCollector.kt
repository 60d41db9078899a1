/*
 * Bridges entity lists to domain messages: each received list is mapped entity by entity through
 * the repository, then passed downstream.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.domain.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

internal class CachedMessagesCollector(
  private val collector: FlowCollector<List<ChatMessage>>,
  private val repository: MessengerRepository,
) : FlowCollector<List<ChatMessageEntity>> {
  override suspend fun emit(value: List<ChatMessageEntity>) {
    // Order and size of the list are kept.
    collector.emit(value.map { with(repository) { it.toDomain() } })
  }
}
