/*
 * Protects message text with a per-conversation AES-256-GCM keyset and passes that keyset to a
 * peer by hybrid-encrypting its serialized form to the peer's public key. encrypt runs the AEAD
 * first, then wrap, and packs both outputs into an Envelope string. decrypt reverses this: it
 * decodes the Envelope, calls unwrap with the local identity keyset and opens the ciphertext.
 * There are two separate bindings. conversationId is the hybrid context info for wrap and unwrap.
 * context, which defaults to conversationId, is the AEAD associated data for the text.
 */
package dev.quavivia.chat.crypto

import com.google.crypto.tink.Aead
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.aead.AeadKeyTemplates
import java.security.GeneralSecurityException

/**
 * E2EE for a conversation: a symmetric data key per conversation, wrapped to a party's
 * public key via Tink hybrid encryption.
 *
 * Ciphertext is an [Envelope]. Associated data binds the conversation id so a
 * ciphertext can't be replayed across conversations.
 */
object ConversationCipher {

    /** Generate a fresh per-conversation symmetric key. */
    fun newKey(): KeysetHandle {
        TinkInit.ensure()
        return KeysetHandle.generateNew(AeadKeyTemplates.AES256_GCM)
    }

    /**
     * Wrap [conversationKey] to [peerPublicKey] so the holder of the matching private key
     * (the peer) can unwrap it. Must be unwrapped with the SAME [conversationId] ([unwrap]).
     */
    fun wrap(conversationKey: KeysetHandle, peerPublicKey: ByteArray, conversationId: String): ByteArray {
        TinkInit.ensure()
        // Serialize the secret keyset only to wrap it, then zero the plaintext copy.
        val keyset = TinkProtoKeysetFormat.serializeKeyset(conversationKey, InsecureSecretKeyAccess.get())
        try {
            val enc = Identity.encryptor(peerPublicKey)
            // conversationId is the hybrid context info, so unwrap with any other id fails.
            return enc.encrypt(keyset, conversationId.toByteArray())
        } finally {
            keyset.fill(0)
        }
    }

    /**
     * Unwrap a [wrapped] key wrapped to [identity], for [conversationId]. Fails if the id
     * doesn't match the wrap (the AD binding), so a ciphertext can't be replayed into a
     * different conversation.
     */
    fun unwrap(wrapped: ByteArray, identity: KeysetHandle, conversationId: String): KeysetHandle {
        TinkInit.ensure()
        val dec = identity.getPrimitive(HybridDecrypt::class.java)
        // Throws GeneralSecurityException if the identity key, the conversation id or the wrapped
        // bytes don't match the wrap.
        val keyset = dec.decrypt(wrapped, conversationId.toByteArray())
        try {
            // Deserialize to use it, then zero the bytes.
            return TinkProtoKeysetFormat.parseKeyset(keyset, InsecureSecretKeyAccess.get())
        } finally {
            keyset.fill(0)
        }
    }

    /**
     * Encrypt [text] into a serialized [Envelope]. [conversationKey] defaults to a fresh key.
     * The envelope always carries the key wrapped to [peerPublicKey].
     * [context] overrides the AEAD associated data (default [conversationId]); a reaction passes
     * a distinct context so its ciphertext can't be replayed as (or decrypt against) the
     * message's, while [conversationId] still gates key-unwrap.
     */
    fun encrypt(
        text: String,
        peerPublicKey: ByteArray,
        conversationId: String,
        conversationKey: KeysetHandle = newKey(),
        context: String = conversationId,
    ): String {
        TinkInit.ensure()
        // The default argument is evaluated on each call, so every call that omits conversationKey
        // encrypts its message under a new keyset.
        val aead = conversationKey.getPrimitive(Aead::class.java)
        val ciphertext = aead.encrypt(text.toByteArray(), context.toByteArray())
        // The key is wrapped only to peerPublicKey, so only the matching private key can unwrap
        // the copy stored in the envelope.
        val wrapped = wrap(conversationKey, peerPublicKey, conversationId)
        return Envelope(wrappedKey = wrapped, ciphertext = ciphertext).encode()
    }

    /**
     * Decrypt a stored [Envelope], unwrapping its key with [identity]. Fails on a malformed
     * envelope, a wrong conversation id, or a wrong [context].
     */
    fun decrypt(stored: String, identity: KeysetHandle, conversationId: String, context: String = conversationId): String {
        TinkInit.ensure()
        val envelope = Envelope.decode(stored)
        val key = unwrap(envelope.wrappedKey, identity, conversationId)
        val aead = key.getPrimitive(Aead::class.java)
        // The bytes are decoded as UTF-8, the same charset toByteArray used in encrypt, so the
        // text round-trips.
        return String(aead.decrypt(envelope.ciphertext, context.toByteArray()))
    }

    /** Associated data for a reaction ciphertext, distinct from the message's, so the two
     *  can't be swapped. Must match across sender encrypt and recipient decrypt. */
    fun reactionContext(conversationId: String, messageId: String): String =
        "$conversationId|reaction|$messageId"

    /** Serialize a conversation key to raw keyset bytes. */
    fun serializeKey(key: KeysetHandle): ByteArray {
        TinkInit.ensure()
        // Returns the keyset in cleartext, so whoever holds these bytes holds the raw key
        // material.
        return TinkProtoKeysetFormat.serializeKeyset(key, InsecureSecretKeyAccess.get())
    }

    /** Inverse of [serializeKey]: reconstruct a [KeysetHandle] from raw bytes. */
    fun parseKey(serialized: ByteArray): KeysetHandle {
        TinkInit.ensure()
        return TinkProtoKeysetFormat.parseKeyset(serialized, InsecureSecretKeyAccess.get())
    }

    /**
     * Decrypt a [stored] message using the LOCAL [identity] and a separately supplied
     * [wrappedKey] instead of the one inside the envelope.
     */
    fun decryptWithOwnKey(stored: String, identity: KeysetHandle, wrappedKey: ByteArray, conversationId: String, context: String = conversationId): String {
        TinkInit.ensure()
        val envelope = Envelope.decode(stored)
        // Only the key source differs from decrypt: the envelope's own wrappedKey is ignored,
        // though the envelope must still decode.
        val key = unwrap(wrappedKey, identity, conversationId)
        val aead = key.getPrimitive(Aead::class.java)
        return String(aead.decrypt(envelope.ciphertext, context.toByteArray()))
    }

    /** True iff [stored] decodes as an [Envelope]. */
    fun isEnvelope(stored: String): Boolean =
        try {
            // Checks structure only (base64, version and lengths). A true result says nothing
            // about whether the envelope will decrypt.
            Envelope.decode(stored); true
        } catch (_: IllegalArgumentException) { false } catch (_: GeneralSecurityException) { false }
}
