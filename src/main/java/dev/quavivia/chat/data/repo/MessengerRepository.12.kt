package dev.quavivia.chat.data.repo

import dev.quavivia.chat.data.remote.MessengerGateway

class MessengerRepository(
    private val api: MessengerGateway,
    // The E2EE engine; `null` while it isn't available, so the paths that use it gate on it.
    private val e2ee: E2eeSession?,
    // Peer identity keys, by conversation id.
    private val peerKeys: MutableMap<String, String>,
) {

    private companion object

    // Refresh the peers' identity keys from the conversation list and return the one for
    // [conversationId]. A failed fetch is ignored and blank keys are skipped. The keys are
    // stored as returned, without verification. Returns null if no key is known for the peer.
    private suspend fun refreshPeerKey(conversationId: String): String? {
        runCatching { api.conversations(token()) }.getOrNull()?.forEach { conv ->
            conv.peer.identityPublicKey?.takeIf { it.isNotBlank() }?.let { peerKeys[conv.id] = it }
        }
        return peerKeys[conversationId]
    }

    // Announce this device's identity public key and, when a [recoveryCode] is given, store
    // a backup made with it. Does nothing without an E2EE session. Best-effort: a failure of
    // either step is ignored and doesn't stop the other.
    private suspend fun publishIdentity(recoveryCode: String?) {
        val engine = e2ee ?: return
        runCatching { api.putIdentityKey(token(), engine.publicKeyBase64()) }
        if (recoveryCode != null) {
            runCatching { api.putBackup(token(), engine.backup(recoveryCode)) }
        }
    }
}
