package dev.quavivia.chat.data.local

/** Seals text at rest. encrypt gives null when it can't; decrypt throws on a value it can't open. */
interface BodyCipher {
    fun encrypt(plain: String): String?

    fun decrypt(sealed: String): String
}
