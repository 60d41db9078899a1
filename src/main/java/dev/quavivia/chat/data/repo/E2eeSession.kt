/*
 * Keeps one device's identity keyset and its per-conversation symmetric keys, and runs message and
 * reaction encryption and decryption through them. Every crypto call goes through identity(),
 * which returns the cached handle or else loads or creates one via the vault and the blob hooks.
 * keyFor() reads all persisted conversation keys into memory once, then creates and persists a key
 * for any conversation still missing one. Decryption tries the identity first and then a
 * self-wrapped conversation key, turning decrypt errors into null. forget() drops only the cached
 * identity.
 */
package dev.quavivia.chat.data.repo

import com.google.crypto.tink.KeysetHandle
import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.crypto.ConversationCipher
import dev.quavivia.chat.crypto.Envelope
import dev.quavivia.chat.crypto.Identity
import dev.quavivia.chat.crypto.IdentityVault
import dev.quavivia.chat.data.remote.MessengerException
import java.util.Base64
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * End-to-end crypto for one place: owns the identity (created once, persisted sealed, cached),
 * the per-conversation keys (persisted the same way), backup/restore, and decrypting stored
 * ciphertext for display.
 *
 * The identity is a [KeysetHandle]; its public half is [Identity.publicKey]. The sealed-at-rest
 * blob and the conversation-keys blob are persisted via the injected
 * [loadBlob]/[saveBlob]/[loadKeys]/[saveKeys] hooks.
 */
class E2eeSession(
    private val vault: IdentityVault,
    private val loadBlob: suspend () -> String,
    private val saveBlob: suspend (String) -> Unit,
    private val loadKeys: suspend () -> String = { "" },
    private val saveKeys: suspend (String) -> Unit = {},
) {
    // Null until identity() or restoreFrom() sets it; @Volatile makes a write from one thread
    // visible to readers on other threads.
    @Volatile private var cached: KeysetHandle? = null

    // Per-conversation symmetric keys: generated once and persisted. Loaded lazily.
    private var keysLoaded = false
    // Keyed by conversation id and filled both from the persisted blob and by fresh keys;
    // persistKeys() writes out every entry each time.
    private val conversationKeys = mutableMapOf<String, KeysetHandle>()

    /** This device's identity, loading it via [loadBlob] or creating (and storing) it once. */
    suspend fun identity(): KeysetHandle {
        // Once set, no hook or vault call is made again until forget() clears it.
        cached?.let { return it }
        val existing = loadBlob()
        // A blank or whitespace-only blob means there is no identity yet; if saveBlob then throws,
        // the exception propagates and nothing is cached.
        val identity = if (!existing.isBlank()) {
            vault.load(existing)
        } else {
            // create() yields both the sealed local blob to store and the handle to use; only the
            // handle is cached.
            vault.create().also { saveBlob(it.localBlob) }.identity
        }
        cached = identity
        return identity
    }

    /** The identity's public half, standard-base64. */
    suspend fun publicKeyBase64(): String =
        Base64.getEncoder().encodeToString(Identity.publicKey(identity()))

    /** The identity sealed under [recoveryCode]. */
    suspend fun backup(recoveryCode: String): String = vault.backup(identity(), recoveryCode)

    /** Restore the identity from a backup onto this device — stored locally and cached. */
    suspend fun restoreFrom(backupBase64: String, recoveryCode: String) {
        val restored = vault.restore(backupBase64, recoveryCode)
        // The blob is stored before the cache is set, so a failing saveBlob leaves the previous
        // identity cached.
        saveBlob(vault.storeLocally(restored))
        cached = restored
    }

    /**
     * The symmetric key for [conversationId], generated once and persisted via [saveKeys].
     * Stored keys are loaded on first use; a failed load fails the call with StorageUnavailable and
     * is tried again on the next one, so no fresh key is persisted over the stored ones.
     */
    suspend fun keyFor(conversationId: String): KeysetHandle {
        // A hit in memory skips both loading and persisting.
        conversationKeys[conversationId]?.let { return it }
        if (!keysLoaded) {
            // The flag flips only after a whole load; keys parsed before a failure stay in the map.
            runCatching {
                val blob = loadKeys()
                if (!blob.isBlank()) {
                    val map = Json.decodeFromString(
                        MapSerializer(String.serializer(), String.serializer()), blob,
                    )
                    for ((id, b64) in map) conversationKeys[id] = ConversationCipher.parseKey(Base64.getDecoder().decode(b64))
                }
            }.onFailure { throw MessengerException(AppError.StorageUnavailable, message = "keys_unavailable") }
            keysLoaded = true
        }
        // A second lookup finds keys that existed only in the persisted blob.
        conversationKeys[conversationId]?.let { return it }
        // A missing key is created and persisted at once, so later calls reuse it: two encrypt
        // calls for "c1" share one key.
        val fresh = ConversationCipher.newKey()
        conversationKeys[conversationId] = fresh
        persistKeys()
        return fresh
    }

    private suspend fun persistKeys() {
        // With no keys there is nothing to write, so an empty map never overwrites what loadKeys
        // returns.
        if (conversationKeys.isEmpty()) return
        // Builds a JSON object mapping each conversation id to the standard-base64 form of its
        // serialized keyset, the same shape keyFor parses back.
        val map = conversationKeys.mapValues { Base64.getEncoder().encodeToString(ConversationCipher.serializeKey(it.value)) }
        saveKeys(Json.encodeToString(MapSerializer(String.serializer(), String.serializer().nullable), map))
    }

    /**
     * The conversation key that sealed [stored]: the peer's, wrapped in the envelope to this
     * device, else this device's own [keyFor].
     */
    suspend fun keyOf(conversationId: String, stored: String): KeysetHandle = runCatching {
        ConversationCipher.unwrap(Envelope.decode(stored).wrappedKey, identity(), conversationId)
    }.getOrElse { keyFor(conversationId) }

    /**
     * This device's key for [conversationId] wrapped to its own public key, standard-base64.
     */
    suspend fun myWrappedKey(conversationId: String): String =
        Base64.getEncoder().encodeToString(
            ConversationCipher.wrap(keyFor(conversationId), Identity.publicKey(identity()), conversationId),
        )

    /** Encrypt [text] for [conversationId]'s peer ([peerPublicKeyBase64], standard-base64). */
    suspend fun encrypt(conversationId: String, peerPublicKeyBase64: String, text: String): String =
        ConversationCipher.encrypt(text, Base64.getDecoder().decode(peerPublicKeyBase64), conversationId, keyFor(conversationId))

    /**
     * Decrypt a stored message into display text. Plaintext (enc=0) passes through; ciphertext is
     * decrypted with this device's identity, falling back to [ownWrappedKey] (this conversation's
     * key wrapped to this device). Returns null rather than throwing on failure.
     */
    suspend fun decryptOrNull(
        conversationId: String, stored: String, enc: Int, ownWrappedKey: String? = null,
    ): String? {
        // An enc of 0 marks plaintext; any other value is treated as ciphertext.
        if (enc == 0) return stored
        // identity() sits outside the try blocks, so a failure to load or create the identity
        // propagates instead of becoming null.
        val id = identity()
        try {
            return ConversationCipher.decrypt(stored, id, conversationId)
        } catch (_: Exception) {
            // fall through to the by-my-own-key path
        }
        if (ownWrappedKey == null) return null
        return try {
            // Invalid base64 in ownWrappedKey throws inside this try, so it also yields null.
            ConversationCipher.decryptWithOwnKey(stored, id, Base64.getDecoder().decode(ownWrappedKey), conversationId)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Encrypt a reaction [emoji] for [messageId] in [conversationId], bound to the message via
     * [ConversationCipher.reactionContext].
     */
    suspend fun encryptReaction(
        conversationId: String, messageId: String, peerPublicKeyBase64: String, emoji: String,
    ): String = ConversationCipher.encrypt(
        emoji, Base64.getDecoder().decode(peerPublicKeyBase64), conversationId, keyFor(conversationId),
        ConversationCipher.reactionContext(conversationId, messageId),
    )

    /** Decrypt a stored reaction emoji bound to [messageId]. Plaintext passes through. */
    suspend fun decryptReactionOrNull(
        conversationId: String,
        messageId: String,
        stored: String,
        enc: Int,
        ownWrappedKey: String? = null,
    ): String? {
        if (enc == 0) return stored
        val id = identity()
        // The same context feeds both decryption paths, so a reaction decrypts only against the
        // messageId it was encrypted for.
        val context = ConversationCipher.reactionContext(conversationId, messageId)
        try {
            return ConversationCipher.decrypt(stored, id, conversationId, context)
        } catch (_: Exception) {
            // fall through to the by-my-own-key path
        }
        if (ownWrappedKey == null) return null
        return try {
            ConversationCipher.decryptWithOwnKey(
                stored, id, Base64.getDecoder().decode(ownWrappedKey), conversationId, context,
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Forget the cached identity so the next use reloads it. */
    fun forget() {
        // Only the identity cache is cleared; conversation keys and keysLoaded stay, so keyFor
        // keeps serving keys from memory.
        cached = null
    }

}
