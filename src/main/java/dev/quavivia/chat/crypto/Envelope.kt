/*
 * Packs a wrapped key and an AEAD ciphertext into one base64 string, prefixed by a one-byte
 * version and a two-byte big-endian key length, and parses that string back. decode checks the
 * length and version before slicing, and takes every byte after the key as ciphertext.
 */
package dev.quavivia.chat.crypto

import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * The per-message E2EE ciphertext format: `[version:1][wrappedKeyLen:2][wrappedKey][ciphertext]`,
 * base64-encoded.
 *
 * [wrappedKey] is the conversation data key Tink-hybrid-wrapped to a participant,
 * and [ciphertext] is the message AEAD'd under that key.
 */
data class Envelope(
    val wrappedKey: ByteArray,
    val ciphertext: ByteArray,
    val version: Int = VERSION,
) {
    /** Serialize to the base64 string form. */
    fun encode(): String {
        val out = ByteArrayOutputStream()
        // write(Int) keeps only the low 8 bits, so version 1 is stored as the single byte 01.
        out.write(version)
        out.write((wrappedKey.size ushr 8) and 0xFF)
        out.write(wrappedKey.size and 0xFF)
        out.write(wrappedKey)
        out.write(ciphertext)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /**
     * Compares array contents, because the generated data-class equals would compare the ByteArray
     * references.
     */
    override fun equals(other: Any?): Boolean =
        other is Envelope &&
            other.version == version &&
            other.wrappedKey.contentEquals(wrappedKey) &&
            other.ciphertext.contentEquals(ciphertext)

    override fun hashCode(): Int =
        31 * version + 31 * wrappedKey.contentHashCode() + ciphertext.contentHashCode()

    companion object {
        const val VERSION = 1

        /**
         * Decode a base64 envelope. Peers send raw bytes, so every structural read is
         * bounds-checked against the total length and surfaced as [IllegalArgumentException]
         * (never [ArrayIndexOutOfBoundsException]).
         */
        fun decode(encoded: String): Envelope {
            // java.util.Base64 throws IllegalArgumentException on malformed input, so all of
            // decode's failures share one exception type.
            val bytes = Base64.getDecoder().decode(encoded)
            // Need more than the [version][len hi][len lo] header.
            require(bytes.size > 4) { "envelope too short" }
            val version = bytes[0].toInt() and 0xFF
            require(version == VERSION) { "unsupported envelope version $version" }
            val keyLen = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[2].toInt() and 0xFF)
            // At least one ciphertext byte must follow the key. With length bytes 01 02, keyLen is
            // 258 and the decoded blob must be at least 262 bytes.
            require(bytes.size > 3 + keyLen) { "envelope truncated" }
            val key = bytes.copyOfRange(3, 3 + keyLen)
            val ct = bytes.copyOfRange(3 + keyLen, bytes.size)
            return Envelope(wrappedKey = key, ciphertext = ct, version = version)
        }
    }
}
