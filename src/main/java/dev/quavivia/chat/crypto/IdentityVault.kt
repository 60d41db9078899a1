/*
 * Converts an identity keyset between its live form, a locally encrypted string and a
 * recovery-code backup string, delegating key handling to Identity and at-rest encryption to the
 * injected BodyCipher. The at-rest path Base64-encodes the plaintext keyset before cipher.encrypt,
 * and load reverses it through cipher.decrypt and Identity.parse. Backups are Base64 of
 * Identity.seal output, so restore needs only the string and the code.
 */
package dev.quavivia.chat.crypto

import com.google.crypto.tink.KeysetHandle
import dev.quavivia.chat.data.local.BodyCipher
import java.util.Base64

/**
 * Ties the forms an identity takes together:
 *
 *  - the live [KeysetHandle] object;
 *  - the at-rest blob ([dev.quavivia.chat.data.local.BodyCipher] over the Tink keyset bytes);
 *  - the recovery-code-sealed backup blob.
 */
class IdentityVault(private val cipher: BodyCipher) {

    data class CreatedIdentity(
        val identity: KeysetHandle,
        /** At-rest form. */
        val localBlob: String,
    )

    fun create(): CreatedIdentity {
        val identity = Identity.new()
        /**
         * A null from cipher.encrypt becomes an IllegalStateException, so no identity is returned
         * without its stored form.
         */
        val localBlob = cipher.encrypt(serialize(identity)) ?: error("keystore unavailable")
        return CreatedIdentity(identity, localBlob)
    }

    /** Restores an identity from its at-rest blob. */
    fun load(localBlob: String): KeysetHandle = Identity.parse(cipher.decrypt(localBlob))

    /** Recovery-code-sealed backup, Base64-encoded. */
    fun backup(identity: KeysetHandle, recoveryCode: String): String =
        Base64.getEncoder().encodeToString(Identity.seal(identity, recoveryCode))

    /** Restores an identity from a backup blob and the user's code. */
    fun restore(backupBlob: String, recoveryCode: String): KeysetHandle =
        Identity.open(Base64.getDecoder().decode(backupBlob), recoveryCode)

    /** Re-seals the same identity under the new code. */
    fun resealAfterRecovery(identity: KeysetHandle, newRecoveryCode: String): String =
        backup(identity, newRecoveryCode)

    /** Encrypts the identity into a fresh at-rest blob. */
    fun storeLocally(identity: KeysetHandle): String =
        cipher.encrypt(serialize(identity)) ?: error("keystore unavailable")

    /**
     * Produces the Base64 text that Identity.parse decodes again when load runs.
     */
    private fun serialize(identity: KeysetHandle): String =
        Base64.getEncoder().encodeToString(Identity.serializeSecret(identity))
}
