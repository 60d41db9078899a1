/*
 * Encrypts attachment bytes under a conversation keyset with Tink AEAD. encrypt and decrypt handle
 * the whole attachment as one block. encryptFile and decryptFile handle a length-framed chunk
 * stream. The streaming pair shares the six-byte header, the big-endian writeInt/readInt helpers
 * and chunkContext, so decryptFile must read the chunks in the order encryptFile wrote them,
 * counting indices from zero. Each public method calls TinkInit.ensure before taking the Aead
 * primitive. The size cap applies to plaintext through fits on the one-block path and to the
 * running blob length on the streaming path.
 */
package dev.quavivia.chat.crypto

import com.google.crypto.tink.Aead
import com.google.crypto.tink.KeysetHandle
import java.io.InputStream
import java.io.OutputStream

/**
 * Chunked streaming AEAD for attachment bytes, keyed by the per-conversation keyset.
 *
 * Each chunk is independently authenticated, so a corrupt byte is caught at its chunk.
 *
 * Binds: each chunk's associated data is `context | chunkIndex`, so chunks can't be
 * reordered undetected (and decrypt must supply both the original context and the index).
 * The context itself binds `conversationId | attachment | id`, so ciphertext can't be
 * replayed across conversations.
 *
 * Wire (one blob):
 *   magic "A1" (2 bytes) | chunkPlainSize u32 BE | { ctLen u32 BE | Tink ciphertext }*
 */
object AttachmentCipher {
    // Plaintext bytes per chunk (1 MiB).
    const val CHUNK_PLAIN = 1024 * 1024

    /**
     * On decrypt only these two bytes are compared; the chunk size that follows them in the header
     * is read but not used.
     */
    private const val MAGIC_0: Byte = 'A'.code.toByte()
    private const val MAGIC_1: Byte = '1'.code.toByte()

    /** Hard cap on a whole attachment blob in bytes (25 MiB). */
    const val MAX_CIPHERTEXT_BYTES: Long = 25L * 1024 * 1024

    /** Fixed overhead budgeted on top of the plaintext for one blob. */
    const val OVERHEAD_BYTES: Long = 64L

    /** Largest plaintext accepted by [fits]. */
    const val MAX_PLAIN_BYTES: Long = MAX_CIPHERTEXT_BYTES - OVERHEAD_BYTES

    /** True iff a plaintext of [plainSize] bytes is within [MAX_PLAIN_BYTES]. */
    fun fits(plainSize: Long): Boolean = plainSize in 0..<MAX_PLAIN_BYTES + 1

    /** Canonical context for an attachment blob, binding it to (conversation, id). */
    fun context(conversationId: String, attachmentId: String): String =
        "$conversationId|attachment|$attachmentId"

    /**
     * The index is written in decimal after a separator, so context "c|attachment|a" with index 3
     * becomes "c|attachment|a|3". A chunk decrypted at any other index gets different associated
     * data and fails authentication.
     */
    private fun chunkContext(context: String, index: Int): ByteArray =
        "$context|$index".toByteArray()

    /** Encrypt [plain] under [conversationKey]. The whole attachment as one AEAD block. */
    fun encrypt(conversationKey: KeysetHandle, context: String, plain: ByteArray): ByteArray {
        TinkInit.ensure()
        // Reject plaintext that would exceed the blob cap.
        require(fits(plain.size.toLong())) { "attachment too large" }
        // By this point the plaintext has passed fits, which accepts 0 through 26214336 bytes (the
        // 25 MiB cap less 64). Larger arrays throw IllegalArgumentException before any encryption.
        val aead = conversationKey.getPrimitive(Aead::class.java)
        // The result has no magic header or chunk framing, so it pairs only with decrypt under the
        // same context string.
        return aead.encrypt(plain, context.toByteArray())
    }

    /** Decrypt a block produced by [encrypt]. Throws on bad key, wrong context, or tamper. */
    fun decrypt(conversationKey: KeysetHandle, context: String, cipher: ByteArray): ByteArray {
        TinkInit.ensure()
        val aead = conversationKey.getPrimitive(Aead::class.java)
        // Tink throws GeneralSecurityException if the context differs from the one given to
        // encrypt or if any ciphertext byte was altered.
        return aead.decrypt(cipher, context.toByteArray())
    }

    /**
     * Stream-encrypt [input] (read to EOF) into [output] as the chunked blob above, failing
     * once the blob exceeds [MAX_CIPHERTEXT_BYTES]. Memory is bounded to one chunk. Returns
     * the total bytes written.
     */
    fun encryptFile(
        conversationKey: KeysetHandle,
        context: String,
        input: InputStream,
        output: OutputStream,
    ): Long {
        TinkInit.ensure()
        val aead = conversationKey.getPrimitive(Aead::class.java)
        var total = 0L

        // The header is the two magic bytes followed by CHUNK_PLAIN big-endian (00 10 00 00 for
        // 1048576). Its six bytes count toward total, so the cap covers them.
        output.write(byteArrayOf(MAGIC_0, MAGIC_1))
        total += 2
        writeInt(output, CHUNK_PLAIN)
        total += 4

        val plainBuf = ByteArray(CHUNK_PLAIN)
        var index = 0
        while (true) {
            // read can return fewer than CHUNK_PLAIN bytes before EOF, so chunks may be shorter
            // than the header's size. Each chunk carries its own length prefix, so decoding is
            // unaffected. read returns -1 at EOF.
            val read = input.read(plainBuf)
            if (read <= 0) break
            // Trimming to the bytes actually read keeps leftover bytes from an earlier, longer
            // read out of this chunk.
            val plainChunk = plainBuf.copyOf(read)
            val ct = aead.encrypt(plainChunk, chunkContext(context, index))
            writeInt(output, ct.size)
            output.write(ct)
            total += 4 + ct.size
            // The index advances only after a chunk is written, so the first chunk uses 0,
            // matching the count in decryptFile.
            index++
            // Abort as soon as the whole blob exceeds the cap.
            require(total <= MAX_CIPHERTEXT_BYTES) { "attachment too large" }
        }
        output.flush()
        // Empty input still produces the six-byte header, so the method returns 6.
        return total
    }

    /**
     * Stream-decrypt a chunked blob from [input] (read to EOF) into [output], never buffering
     * the whole file. Validates the magic, then decrypts chunk by chunk. Returns total
     * plaintext bytes written. Throws on bad key, wrong context, reorder, truncation inside a chunk,
     * or tamper; a blob cut at a chunk boundary reads as a shorter file.
     */
    fun decryptFile(
        conversationKey: KeysetHandle,
        context: String,
        input: InputStream,
        output: OutputStream,
    ): Long {
        TinkInit.ensure()
        val aead = conversationKey.getPrimitive(Aead::class.java)

        val magic = ByteArray(6)
        if (readFully(input, magic, 0, 6) != 6 || magic[0] != MAGIC_0 || magic[1] != MAGIC_1) {
            throw IllegalArgumentException("not an quavivia attachment")
        }
        // chunkPlainSize (read with the magic) is ignored; chunks are framed by their own
        // length prefix.
        val header = ByteArray(4)
        var total = 0L
        // Starting at 6 counts the header, mirroring total in encryptFile, so both sides apply the
        // same cap to the same byte count.
        var consumed = 6L
        var index = 0
        while (true) {
            // Read the first length byte; a negative result means EOF.
            val b0 = input.read()
            // EOF is accepted only here, at a chunk boundary. EOF inside a length prefix or inside
            // a ciphertext throws "truncated attachment".
            if (b0 < 0) break
            header[0] = b0.toByte()
            if (readFully(input, header, 1, 3) != 3) throw IllegalArgumentException("truncated attachment")
            val ctLen = readInt(header)
            if (ctLen < 0) throw IllegalArgumentException("malformed attachment")
            // The cap is checked before ct is allocated. A declared length such as 0x7FFFFFFF
            // fails here instead of allocating about 2 GiB.
            consumed += 4L + ctLen
            // Reject any chunk that would take the blob past the cap enforced on encrypt.
            if (consumed > MAX_CIPHERTEXT_BYTES) throw IllegalArgumentException("attachment too large")
            val ct = ByteArray(ctLen)
            if (readFully(input, ct, 0, ctLen) != ctLen) throw IllegalArgumentException("truncated attachment")
            // The associated data must equal encryptFile's chunkContext for this index, so a
            // swapped, skipped or foreign chunk fails with GeneralSecurityException.
            val plain = aead.decrypt(ct, chunkContext(context, index))
            output.write(plain)
            total += plain.size
            index++
        }
        output.flush()
        return total
    }

    /** Reads until [len] bytes are in or EOF, as a read may return fewer; returns the count read. */
    private fun readFully(input: InputStream, bytes: ByteArray, off: Int, len: Int): Int {
        var n = 0
        while (n < len) {
            val r = input.read(bytes, off + n, len - n)
            if (r <= 0) break
            n += r
        }
        return n
    }

    private fun writeInt(output: OutputStream, value: Int) {
        output.write((value ushr 24) and 0xFF)
        output.write((value ushr 16) and 0xFF)
        output.write((value ushr 8) and 0xFF)
        output.write(value and 0xFF)
    }

    /**
     * Masking each byte with 0xFF stops sign extension. Bytes 00 10 00 00 give 1048576; 80 00 00
     * 00 gives a negative value, which decryptFile rejects.
     */
    private fun readInt(bytes: ByteArray): Int =
        ((bytes[0].toInt() and 0xFF) shl 24) or
            ((bytes[1].toInt() and 0xFF) shl 16) or
            ((bytes[2].toInt() and 0xFF) shl 8) or
            (bytes[3].toInt() and 0xFF)
}
