/*
 * Declares the suspend calls a client makes to a remote messenger service: sign-up, login and
 * recovery, profile, conversations and messages, live events, keys and backups, moderation, and
 * attachment transfer. Apart from the three auth calls, every method takes a token string as its
 * first argument. Methods with bodies are optional for an implementation. The send and react
 * variants fall back to the plain send or react and drop the attachment id or enc value. The rest
 * return null, false, zero or an empty result, or do nothing. Attachments are uploaded first, and
 * the id from that upload is what sendWithAttachment carries.
 */
package dev.quavivia.chat.data.remote

import java.io.File

interface MessengerGateway {
    /**
     * Register, login and recover all take a deviceSecret and all return AuthResponse; recover
     * takes a recovery code where register takes a display name.
     */
    suspend fun register(username: String, displayName: String, deviceSecret: String): AuthResponse
    suspend fun login(username: String, deviceSecret: String): AuthResponse
    suspend fun recover(username: String, recoveryCode: String, deviceSecret: String): AuthResponse
    suspend fun me(token: String): PeerDto
    suspend fun updateMe(token: String, patch: ProfilePatch)
    suspend fun conversations(token: String): List<ConversationDto>
    /**
     * Opens a conversation by the other user's username rather than by a user id.
     */
    suspend fun openConversation(token: String, username: String): OpenConversationResponse
    /**
     * Fetches one conversation's messages starting from the `since` value, with `limit` set to 50
     * when callers leave it out.
     */
    suspend fun messages(token: String, conversationId: String, since: Long, limit: Int = 50): MessagesResponse
    /**
     * clientId comes from the caller, and the default sendWithAttachment and sendEncrypted pass it
     * to this method unchanged.
     */
    suspend fun send(token: String, conversationId: String, body: String, clientId: String): SendMessageResponse
    /** A send that carries an already-uploaded attachment. The default falls back to a
     *  plain send for gateways that do not carry attachments. */
    suspend fun sendWithAttachment(
        token: String,
        conversationId: String,
        body: String,
        clientId: String,
        attachmentId: String,
    ): SendMessageResponse = send(token, conversationId, body, clientId)
    /** A send that carries an encryption version. Default ignores it and falls back to a
     *  plain send. */
    suspend fun sendEncrypted(
        token: String,
        conversationId: String,
        body: String,
        clientId: String,
        enc: Int,
    ): SendMessageResponse = send(token, conversationId, body, clientId)
    /** Fetch one message by id, or null if it is gone. The default is null. */
    @Throws(MessengerException::class)
    suspend fun message(token: String, messageId: String): MessageDto? = null
    /**
     * The default makes no remote call and reports 0.
     */
    suspend fun markRead(token: String, conversationId: String): Int = 0
    /**
     * The default returns at once with no events and the same `after` value it was given, and it
     * ignores waitSeconds, so it never waits.
     */
    suspend fun events(token: String, after: Long, waitSeconds: Int = 25): EventsResponse =
        EventsResponse(emptyList(), after)
    /** Register (or rotate) the identity public key. The default echoes the key back
     *  with key version 1. */
    suspend fun putIdentityKey(token: String, identityPublicKey: String): IdentityKeyResponse =
        IdentityKeyResponse(identityPublicKey, 1)
    /** Read this user's encrypted backup. Null means no backup exists yet. The default
     *  returns null. */
    @Throws(MessengerException::class)
    suspend fun getBackup(token: String): String? = null
    /** Store this user's encrypted backup. The default is a no-op. */
    suspend fun putBackup(token: String, encryptedBackup: String) = Unit
    /** Read a conversation's per-conversation wrapped key, or null if none exists yet.
     *  The default returns null. */
    @Throws(MessengerException::class)
    suspend fun getConversationKey(token: String, conversationId: String): String? = null
    /** Store a conversation's per-conversation wrapped key. The default is a no-op. */
    suspend fun putConversationKey(token: String, conversationId: String, wrappedKey: String) = Unit
    /** Set this user's state for a conversation. Null fields stay unchanged. */
    suspend fun setConversationState(
        token: String,
        conversationId: String,
        muted: Boolean?,
        hidden: Boolean?,
    )
    /** Set this user's reaction on a message. */
    suspend fun react(token: String, messageId: String, emoji: String?)

    /** Set a reaction with an encryption version. Default ignores `enc` and falls back
     *  to a plain react. */
    suspend fun reactEncrypted(token: String, messageId: String, emoji: String, enc: Int) =
        react(token, messageId, emoji)
    /** Delete a message this user sent. */
    suspend fun deleteMessage(token: String, messageId: String)
    /**
     * Users are looked up by username, but block, unblock and report take a userId instead.
     */
    suspend fun findUser(token: String, username: String): PeerDto
    suspend fun block(token: String, userId: String)
    suspend fun unblock(token: String, userId: String)
    suspend fun report(token: String, userId: String, reason: String)

    /** Upload an already-encrypted attachment blob. The default returns an empty id with
     *  the file's length. */
    suspend fun uploadAttachment(
        token: String,
        conversationId: String,
        file: File,
        onProgress: (Float) -> Unit = {},
    ): AttachmentUploadResponse = AttachmentUploadResponse("", file.length())

    /** Download an encrypted attachment blob to `target`. Returns false when it could not
     *  be downloaded; the default returns false. */
    suspend fun downloadAttachment(
        token: String,
        conversationId: String,
        attachmentId: String,
        target: File,
    ): Boolean = false
}
