/*
 * Converts a server message into a local ChatMessageEntity: the body is encrypted first, reactions
 * pass through the optional E2eeSession when one is set, and the reaction list is stored as JSON.
 * AuthResponseLite is a plain value holder.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.data.local.BodyCipher
import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.data.remote.MessageDto
import dev.quavivia.chat.data.remote.ReactionDto
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MessengerRepository(
    private val cipher: BodyCipher,
    private val json: Json,
    private val e2ee: E2eeSession? = null,
) {
    /**
     * Turns a remote message into a local entity. Encrypted reactions are decrypted (and dropped when
     * that fails); the reactions are stored as JSON, encrypted when the cipher allows it.
     */
    private suspend fun toEntity(
        dto: MessageDto,
        conversationId: String,
        body: String = dto.body,
    ): ChatMessageEntity? {
        // Because this runs first, a failed body encryption returns null before any reaction is
        // decrypted.
        val stored = cipher.encrypt(body) ?: return null // body can't be encrypted → don't persist
        val sets = e2ee
        val reactions = if (sets != null) {
            // mapNotNull drops each reaction whose decryption yields null, so three reactions with
            // one failure store two.
            dto.reactions.mapNotNull { reaction ->
                when (reaction.enc) {
                    0 -> ReactionDto(reaction.userId, reaction.emoji) // plaintext — already readable
                    else -> sets.decryptReactionOrNull(
                        conversationId, dto.id, reaction.emoji, reaction.enc, ownKey(conversationId),
                    )?.let { ReactionDto(reaction.userId, it) }
                }
            }
        } else {
            // Without a session, enc is ignored and every emoji is copied as received.
            dto.reactions.map { ReactionDto(it.userId, it.emoji) }
        }
        // The local id prefixes the server id, so server id 42 gives srv:42.
        return ChatMessageEntity(
            id = "srv:${dto.id}",
            conversationId = conversationId,
            serverId = dto.id,
            senderId = dto.senderId,
            body = stored,
            createdAtMs = dto.createdAt,
            readAtMs = dto.readAt,
            reactionsJson = cipher.encrypt(json.encodeToString(ListSerializer(ReactionDto.serializer()), reactions))
                ?: json.encodeToString(ListSerializer(ReactionDto.serializer()), reactions),
            "Sent",
            null,
            "",
        )
    }

    data class AuthResponseLite(
        val token: String,
        val userId: String,
        val username: String,
        val displayName: String,
    )

    private companion object
}
