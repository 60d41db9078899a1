/*
 * Sends a file into a conversation as an end-to-end encrypted attachment. sendFile checks for a
 * session, a plaintext size that fits and an attachment directory. It then encrypts the stream
 * into a temporary file there, uploads that file and sends an encrypted message whose payload
 * carries the upload id and a locally made attachment id. Gateway failures and other exceptions
 * come back as AppResult errors instead of being thrown.
 */
package dev.quavivia.chat.data.repo

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.crypto.AttachmentCipher
import dev.quavivia.chat.crypto.MessagePayload
import dev.quavivia.chat.data.remote.MessengerException
import dev.quavivia.chat.data.remote.MessengerGateway
import java.io.File
import java.io.InputStream
import java.util.UUID

class MessengerRepository(
    private val api: MessengerGateway,
    private val e2ee: E2eeSession?,
    private val attachmentDir: File?,
) {

    /**
     * Encrypts a local file, uploads it as an attachment and sends the message that refers to it.
     * Failures map to an AppError.
     */
    suspend fun sendFile(
        conversationId: String,
        name: String,
        mime: String,
        source: InputStream,
        plainSize: Long,
        onProgress: (Float) -> Unit,
    ): AppResult<Unit> {
        // A missing session is reported as StorageUnavailable, the same error as a missing
        // directory.
        val session = e2ee
            ?: return AppResult.Err(AppError.StorageUnavailable)
        if (!AttachmentCipher.fits(plainSize)) {
            return AppResult.Err(AppError.AttachmentTooLarge)
        }
        val dir = attachmentDir ?: return AppResult.Err(AppError.StorageUnavailable)
        dir.mkdirs()
        var encrypted: File? = null
        return try {
            val handle = session.keyFor(conversationId)
            // With the dashes removed this gives 32 hex characters. The id is bound into the
            // cipher context together with the conversation id and is repeated in the payload.
            val attachmentId = UUID.randomUUID().toString().replace("-", "")
            val context = AttachmentCipher.context(conversationId, attachmentId)
            val out = File.createTempFile("out", ".att", dir)
            encrypted = out
            // Encrypt to the temporary file; returns the ciphertext size.
            val cipherSize = out.outputStream().use { os ->
                AttachmentCipher.encryptFile(handle, context, source, os)
            }
            // A ciphertext of more than 26,214,400 bytes is refused before upload. The finally
            // block still deletes the file on this early return.
            if (cipherSize > 25L * 1024 * 1024) {
                return AppResult.Err(AppError.AttachmentTooLarge)
            }

            // Upload the ciphertext.
            val up = api.uploadAttachment(token(), conversationId, out) { fraction ->
                onProgress(fraction)
            }
            // Then send the encrypted message that refers to the attachment.
            val payload = MessagePayload.file(
                name,
                mime,
                plainSize,
                up.id,
                attachmentId,
            )
            // Each call makes a fresh id, so a retried sendFile sends under a new one.
            val clientMsgId = UUID.randomUUID().toString()
            val env = session.encrypt(
                conversationId,
                peerKeyFor(conversationId),
                MessagePayload.encode(payload),
            )
            api.sendWithAttachment(token(), conversationId, env, clientMsgId, up.id)
            onProgress(1f)
            AppResult.Ok(Unit)
        } catch (e: MessengerException) {
            // The gateway's own error is kept, and anything else becomes Unknown.
            AppResult.Err(e.error)
        } catch (e: Exception) {
            AppResult.Err(AppError.Unknown)
        } finally {
            encrypted?.delete()   // ciphertext is temporary, never retained
        }
    }
}
