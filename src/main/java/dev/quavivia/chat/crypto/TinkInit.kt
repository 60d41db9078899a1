/*
 * Registers Tink's AEAD and hybrid configs at most once, guarded by double-checked locking.
 */
package dev.quavivia.chat.crypto

import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.hybrid.HybridConfig
import java.security.GeneralSecurityException

object TinkInit {
    @Volatile
    private var done = false

    @Throws(GeneralSecurityException::class)
    fun ensure() {
        if (done) return
        synchronized(this) {
            if (!done) {
                AeadConfig.register()
                HybridConfig.register()
                // Set only after both registrations succeed, so a failure lets a later call retry.
                done = true
            }
        }
    }
}
