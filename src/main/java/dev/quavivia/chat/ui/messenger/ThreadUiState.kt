package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.domain.ChatMessage
import dev.quavivia.chat.domain.Peer

/** State of an open conversation. */
data class ThreadUiState(
    val loading: Boolean = true,
    val messages: List<ChatMessage> = emptyList(),
    val peer: Peer? = null,
    /** Current text in the message box. */
    val draft: String = "",
    /** True while the message is being sent. */
    val sending: Boolean = false,
    val error: AppError? = null,
    /** Our own id. */
    val myId: String = "",
    /** True while a file is being uploaded. */
    val uploading: Boolean = false,
    /** 0..1 progress of the current file; only meaningful when uploading. */
    val uploadProgress: Float = 0f,
    /** Name of the file being uploaded. */
    val uploadName: String = "",
)
