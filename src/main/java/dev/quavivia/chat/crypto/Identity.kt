/*
 * Creates, exports and imports the device's hybrid-encryption identity keyset, and seals it into a
 * recovery-code backup. Every public function first calls TinkInit.ensure(), then uses
 * TinkProtoKeysetFormat: plaintext serialization for at-rest storage, secret-free serialization
 * for the shareable public half, and encrypted serialization for the backup. seal and open share
 * aeadFor and associatedData, which normalize the code identically. The salt travels as the blob's
 * first SALT_BYTES bytes, so open needs only the blob and the code.
 */
package dev.quavivia.chat.crypto

import com.google.crypto.tink.Aead
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.hybrid.HybridKeyTemplates
import com.google.crypto.tink.proto.AesGcmKey
import com.google.crypto.tink.proto.KeyData
import com.google.crypto.tink.proto.KeyStatusType
import com.google.crypto.tink.proto.Keyset
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.protobuf.ByteString
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The device's Tink hybrid identity (`ECIES_P256_HKDF_HMAC_SHA256_AES128_GCM`) and the
 * recovery-code-sealed backup of it.
 *
 * The backup seals the identity keyset under an AES-GCM `Aead` whose key is derived with
 * PBKDF2-HMAC-SHA256, using Tink's protobuf encrypted-keyset format ([TinkProtoKeysetFormat]).
 */
object Identity {

    /** PBKDF2-HMAC-SHA256 iterations for the backup key. */
    const val PBKDF2_ITERATIONS = 210_000

    /**
     * Derived key length in bytes; aeadFor requests KEY_BYTES * 8 = 256 bits from PBKDF2, so the
     * backup key is an AES-256-GCM key.
     */
    private const val KEY_BYTES = 32

    /**
     * Length of the random salt, and of the prefix open strips off the sealed blob before handing
     * the rest to Tink.
     */
    private const val SALT_BYTES = 16

    /** A fresh identity keyset. */
    fun new(): KeysetHandle {
        TinkInit.ensure()
        return KeysetHandle.generateNew(HybridKeyTemplates.ECIES_P256_HKDF_HMAC_SHA256_AES128_GCM)
    }

    /** Plaintext Tink keyset bytes — to be encrypted by a [dev.quavivia.chat.data.local.BodyCipher]. */
    fun serializeSecret(identity: KeysetHandle): ByteArray {
        TinkInit.ensure()
        return TinkProtoKeysetFormat.serializeKeyset(identity, InsecureSecretKeyAccess.get())
    }

    /** Parses a Base64 form of [serializeSecret]'s output. */
    fun parse(serialized: String): KeysetHandle {
        TinkInit.ensure()
        val raw = Base64.getDecoder().decode(serialized)
        return try {
            // The finally block runs whether parsing succeeds or throws, so the decoded copy is
            // wiped in both cases.
            TinkProtoKeysetFormat.parseKeyset(raw, InsecureSecretKeyAccess.get())
        } finally {
            raw.fill(0) // the decoded keyset bytes are key material
        }
    }

    /** Serialized public keyset — what a contact imports to encrypt to us. */
    fun publicKey(identity: KeysetHandle): ByteArray {
        TinkInit.ensure()
        return TinkProtoKeysetFormat.serializeKeysetWithoutSecret(identity.publicKeysetHandle)
    }

    /** A sealer for a serialized public keyset (ours, or a contact's). */
    @Throws(GeneralSecurityException::class)
    fun encryptor(publicKey: ByteArray): HybridEncrypt {
        TinkInit.ensure()
        return TinkProtoKeysetFormat.parseKeysetWithoutSecret(publicKey)
            .getPrimitive(HybridEncrypt::class.java)
    }

    /**
     * Seals [identity] under a key derived from [recoveryCode]. Output: 16-byte salt ‖ Tink
     * encrypted-keyset bundle. The associated data binds both the salt and the code.
     */
    fun seal(identity: KeysetHandle, recoveryCode: String): ByteArray {
        TinkInit.ensure()
        // A fresh random salt per call means sealing the same identity twice with the same code
        // yields two different blobs, each openable on its own.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val aead = aeadFor(recoveryCode, salt)
        val bundle = TinkProtoKeysetFormat.serializeEncryptedKeyset(
            identity,
            aead,
            associatedData(recoveryCode, salt),
        )
        // Layout: bytes 0-15 are salt and bytes 16 onward are the Tink bundle; open splits at
        // exactly this offset.
        return salt + bundle
    }

    /** Inverse of [seal]. Throws on a wrong code or a tampered blob. */
    fun open(sealed: ByteArray, recoveryCode: String): KeysetHandle {
        TinkInit.ensure()
        // A blob of 16 bytes or fewer cannot hold salt plus bundle, so it fails here with
        // IllegalArgumentException rather than inside Tink.
        require(sealed.size > SALT_BYTES) { "sealed identity too short" }
        val salt = sealed.copyOfRange(0, SALT_BYTES)
        val bundle = sealed.copyOfRange(SALT_BYTES, sealed.size)
        val aead = aeadFor(recoveryCode, salt)
        // A wrong code yields a different key and associated data, so parsing fails with
        // GeneralSecurityException instead of returning a keyset.
        return TinkProtoKeysetFormat.parseEncryptedKeyset(
            bundle,
            aead,
            associatedData(recoveryCode, salt),
        )
    }

    /**
     * Uses the same trim().uppercase() normalization as aeadFor, so " ab12 " and "AB12" give
     * identical bytes here and in the key.
     */
    private fun associatedData(recoveryCode: String, salt: ByteArray): ByteArray =
        "quavivia.identity.v1".toByteArray() + salt + recoveryCode.trim().uppercase().toByteArray()

    /**
     * Derives the backup key from [recoveryCode] and wraps it in a single-entry AES-GCM keyset,
     * since Tink offers `Aead` only through a keyset.
     */
    @Throws(GeneralSecurityException::class)
    private fun aeadFor(recoveryCode: String, salt: ByteArray): Aead {
        val spec = PBEKeySpec(
            recoveryCode.trim().uppercase().toCharArray(),
            salt,
            PBKDF2_ITERATIONS,
            KEY_BYTES * 8,
        )
        // PBKDF2 stretches the normalized code with the per-blob salt over 210,000 iterations; the
        // encoded result is 32 bytes.
        val kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val aesGcmKey = AesGcmKey.newBuilder()
            .setVersion(0)
            .setKeyValue(ByteString.copyFrom(kek))
            .build()
        val keyset = Keyset.newBuilder()
            .setPrimaryKeyId(1)
            .addKey(
                Keyset.Key.newBuilder()
                    .setKeyId(1)
                    .setStatus(KeyStatusType.ENABLED)
                    .setOutputPrefixType(OutputPrefixType.TINK)
                    .setKeyData(
                        KeyData.newBuilder()
                            .setTypeUrl("type.googleapis.com/google.crypto.tink.AesGcmKey")
                            .setValue(aesGcmKey.toByteString())
                            .setKeyMaterialType(KeyData.KeyMaterialType.SYMMETRIC)
                            .build(),
                    )
                    .build(),
            )
            .build()
        // ByteString.copyFrom already copied the bytes into the proto, so wiping kek here does not
        // affect the keyset built above.
        kek.fill(0)
        return CleartextKeysetHandle.fromKeyset(keyset).getPrimitive(Aead::class.java)
    }
}
