/*
 * Builds readable message text and conversation previews, preferring the newest locally cached row
 * (decrypted with the local cipher) and falling back to server fields. With an end-to-end session,
 * sealed bodies are decrypted using this device's wrapped conversation key, which is fetched from
 * the server or derived and uploaded, then kept in an in-memory map. Without a session, bodies
 * pass through unchanged.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.data.local.BodyCipher
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.remote.ConversationDto
import dev.quavivia.chat.data.remote.MessageDto
import dev.quavivia.chat.data.remote.MessengerGateway

class MessengerRepository(
    private val api: MessengerGateway,
    private val dao: ChatMessageDao,
    private val e2ee: E2eeSession?,
    private val cipher: BodyCipher,
) {
    /**
     * Wrapped keys by conversation id, held only for the lifetime of this repository instance.
     */
    private val ownKeys = mutableMapOf<String, String>()

    private companion object

    private suspend fun previewFor(dto: ConversationDto): String {
        // A failed read or decrypt becomes null, so the preview falls back to the server fields.
        val cached = runCatching { dao.forConversation(dto.id) }.getOrNull()?.lastOrNull()
        val decrypted = cached?.let { row -> runCatching { cipher.decrypt(row.bodyEnc) }.getOrNull() }
        if (decrypted != null && decrypted.isNotBlank()) return decrypted
        // A lastMessageEnc of 1 shows a fixed placeholder string instead of the server's
        // lastMessage.
        return if (dto.lastMessageEnc == 1) "رسالة مشفّرة" else dto.lastMessage
    }

    /** Resolve the readable body of a message, decrypting end-to-end when it is sealed. */
    private suspend fun readable(dto: MessageDto, conversationId: String): String {
        val session = e2ee ?: return dto.body
        // An enc of 0 marks a plaintext body.
        if (dto.enc == 0) return dto.body
        val wrapped = ownKey(conversationId)
        return session.decryptOrNull(conversationId, dto.body, dto.enc, wrapped)
            ?: "تعذر فك تشفير هذه الرسالة"
    }

    /** This device's wrapped conversation key, derived once and cached per conversation. */
    private suspend fun ownKey(conversationId: String): String? {
        val session = e2ee ?: return null
        ownKeys[conversationId]?.let { return it }
        // Prefer a stored copy if one already exists on the server.
        runCatching { api.getConversationKey(token(), conversationId) }.getOrNull()
            ?.takeIf { it.isNotBlank() }?.let {
                ownKeys[conversationId] = it
                return it
            }
        // Otherwise derive one and store it on the server.
        val derived = runCatching { session.myWrappedKey(conversationId) }.getOrNull() ?: return null
        // An upload failure is ignored, so the derived key is still cached and returned.
        runCatching { api.putConversationKey(token(), conversationId, derived) }
        ownKeys[conversationId] = derived
        return derived
    }
}
