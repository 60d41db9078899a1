/*
 * Presents an entity-list flow as a domain-message flow; each collect call collects the upstream
 * again and routes every emission through CachedMessagesCollector for conversion.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.domain.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CachedMessagesFlow(
  private val upstream: Flow<List<ChatMessageEntity>>,
  private val repository: MessengerRepository,
) : Flow<List<ChatMessage>> {
  override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
    upstream.collect(CachedMessagesCollector(collector, repository))
  }
}
