package dev.quavivia.chat.domain

/** Where an outgoing message stands; stored by name in the local table. */
enum class SendState { Queued, Sending, Sent, Failed }

/** Why a send failed; stored by name beside the state. */
enum class SendFailure { Offline, Blocked, Rejected, StorageUnavailable, Unknown }
