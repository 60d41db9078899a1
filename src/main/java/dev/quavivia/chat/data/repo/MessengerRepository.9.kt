package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.local.BodyCipher
import dev.quavivia.chat.data.local.ChatMessageDao
import dev.quavivia.chat.data.local.ChatMessageEntity
import dev.quavivia.chat.data.remote.MessengerException
import dev.quavivia.chat.data.remote.MessengerGateway
import dev.quavivia.chat.domain.SendFailure
import dev.quavivia.chat.domain.SendState

/**
 * Delivers locally stored messages through the gateway; the cipher holds their bodies encrypted,
 * and end-to-end encryption is used only when an E2eeSession is supplied.
 */
class MessengerRepository(
    private val api: MessengerGateway,
    private val dao: ChatMessageDao,
    private val cipher: BodyCipher,
    private val e2ee: E2eeSession? = null,
) {
    /**
     * Caches peer keys by conversation id; on a miss, a send falls through to refreshPeerKey.
     */
    private val peerKeys = mutableMapOf<String, String>()

    /**
     * One delivery attempt. When offline the row is marked `Queued`; any other failure marks it `Failed`.
     */
    private suspend fun attempt(row: ChatMessageEntity): AppResult<Unit> {
        // The row is marked Sending before any work, so it shows as in flight while decryption and
        // the network call run.
        dao.setState(row.localKey, "Sending", null)
        return try {
            val body = cipher.decrypt(row.bodyEnc)
            ownKey(row.conversationId)
            val sent =
                if (e2ee == null) {
                    api.send(token(), row.conversationId, body, row.clientId)
                } else {
                    // With no cached or refreshed key, the thrown MessengerException lands in the
                    // catch below as AppError.Unknown, so the row becomes Failed with
                    // SendFailure.Unknown.
                    val peer =
                        peerKeys[row.conversationId] ?: refreshPeerKey(row.conversationId)
                            ?: throw MessengerException(AppError.Unknown, message = "no_peer_key")
                    api.sendEncrypted(
                        token(), row.conversationId, e2ee.encrypt(row.conversationId, peer, body), row.clientId, 1,
                    )
                }
            val entity = sent.message.toEntity(row.conversationId)
            // The local row is deleted before the server copy is written; if toEntity returns
            // null, the message is left with no local row.
            dao.delete(row.localKey)
            entity?.let { dao.upsert(listOf(it)) }
            AppResult.Ok(Unit)
        } catch (e: MessengerException) {
            val failure =
                when (e.error) {
                    AppError.Offline -> SendFailure.Offline
                    AppError.Blocked -> SendFailure.Blocked
                    // These three content errors collapse into one Rejected failure.
                    AppError.Rejected, AppError.TooLong, AppError.EmptyMessage -> SendFailure.Rejected
                    AppError.StorageUnavailable -> SendFailure.StorageUnavailable
                    else -> SendFailure.Unknown
                }
            // Only Offline leaves the row Queued for a later attempt; for example, a Blocked error
            // gives state Failed with failure Blocked.
            val state = if (e.error == AppError.Offline) SendState.Queued else SendState.Failed
            dao.setState(row.localKey, state.name, failure.name)
            // The exception's retryAfterSeconds is passed through to the caller with the error.
            AppResult.Err(e.error, e.retryAfterSeconds)
        }
    }
}
