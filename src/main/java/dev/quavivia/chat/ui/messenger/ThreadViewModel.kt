/*
 * Backs one chat thread screen by holding a ThreadUiState in a StateFlow that the UI observes.
 * From construction, the repository's cached messages for the conversation replace the state's
 * message list. start launches a loop that syncs the thread, flushes the outbox and waits POLL_MS
 * between rounds, until stop cancels it. send and sendFile write a failed AppResult into the error
 * field. The other actions launch a repository call and leave the state to the cached stream.
 */
package dev.quavivia.chat.ui.messenger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import dev.quavivia.chat.QuaviviaApp
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.core.valueOrNull
import dev.quavivia.chat.data.repo.MessengerRepository
import dev.quavivia.chat.domain.ChatMessage
import dev.quavivia.chat.domain.Peer

import java.io.File
import java.io.InputStream

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Drives one conversation: mirrors the cached messages into the UI state and, while
 * started, polls the thread and flushes the outbox.
 *  - loading stays true while the cached thread is empty, until the first sync.
 */
class ThreadViewModel(
    private val repository: MessengerRepository,
    private val conversationId: String,
    private val peerName: String,
    private val peerId: String,
) : ViewModel() {

    private val _state = MutableStateFlow(ThreadUiState())
    val state: StateFlow<ThreadUiState> = _state.asStateFlow()

    private var pollJob: Job? = null

    init {
        // loading can only stay true or turn false here. An empty first emission keeps it true.
        // Any non-empty list clears it, and it never returns to true.
        repository.cachedMessages(conversationId).onEach { msgs ->
            _state.value = _state.value.copy(
                loading = msgs.isEmpty() && _state.value.loading,
                messages = msgs,
            )
        }.launchIn(viewModelScope)
        viewModelScope.launch {
            repository.me().valueOrNull()?.let { _state.value = _state.value.copy(myId = it.id) }
        }
    }

    /** Marks the thread read and polls it until [stop]. */
    fun start() {
        // A second start while the loop runs does nothing, so there is only one poll loop and
        // markRead is not repeated.
        if (pollJob?.isActive == true) return
        // markRead runs in its own coroutine, so it does not hold up the first sync.
        viewModelScope.launch { repository.markRead(conversationId) }
        pollJob = viewModelScope.launch {
            // Each round takes the time of both calls plus 1200 ms.
            while (isActive) {
                sync()
                repository.flushOutbox()
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        // Clearing the reference lets a later start launch a new loop.
        pollJob = null
    }

    private suspend fun sync() {
        when (val r = repository.syncThread(conversationId)) {
            is AppResult.Ok -> {
                // The peer comes from the sync result, else the peer already known, else one built
                // from the constructor arguments with peerName filling two fields.
                _state.value = _state.value.copy(
                    loading = false,
                    peer = r.value ?: _state.value.peer ?: Peer(peerId, peerName, peerName),
                    error = null,
                )
            }
            is AppResult.Err -> {
                // loading is cleared on failure too, so the first sync always ends the loading
                // state.
                _state.value = _state.value.copy(loading = false, error = r.error)
            }
        }
    }

    fun onDraftChange(value: String) {
        // Input beyond MAX_BODY is cut. A 5000-character paste keeps its first 4000 characters.
        _state.value = _state.value.copy(draft = value.take(MAX_BODY))
    }

    fun send() {
        val body = _state.value.draft.trim()
        // Blank drafts are ignored, and so are sends while one is in flight.
        if (body.isEmpty() || _state.value.sending) return
        // The draft is cleared before the result is known.
        _state.value = _state.value.copy(draft = "", sending = true)
        viewModelScope.launch {
            val r = repository.send(conversationId, body)
            // An Ok result casts to null, so a successful send clears any earlier error.
            _state.value = _state.value.copy(sending = false, error = (r as? AppResult.Err)?.error)
        }
    }

    fun sendFile(name: String, mime: String, size: Long, open: () -> InputStream) {
        viewModelScope.launch {
            _state.value = _state.value.copy(error = null, uploading = true, uploadProgress = 0f, uploadName = name)
            // The stream is opened inside the coroutine, after the upload state is shown.
            val input = open()
            val r = repository.sendFile(
                conversationId = conversationId,
                name = name,
                mime = mime,
                source = input,
                plainSize = size,
                onProgress = { p -> _state.value = _state.value.copy(uploadProgress = p) },
            )
            // All upload fields are reset whatever the outcome.
            _state.value = _state.value.copy(
                uploading = false, uploadProgress = 0f, uploadName = "", error = (r as? AppResult.Err)?.error,
            )
        }
    }

    fun retry(message: ChatMessage) {
        viewModelScope.launch { repository.retry(message.clientId) }
    }

    fun discard(message: ChatMessage) {
        viewModelScope.launch { repository.discard(message.clientId) }
    }

    fun react(message: ChatMessage, emoji: String) {
        // A blank id means the message has no server id yet, so it cannot be reacted to.
        if (message.id.isBlank()) return
        viewModelScope.launch {
            val mine = message.reactions.firstOrNull { it.userId == _state.value.myId }?.emoji
            // This toggles the reaction. If my own reaction's emoji equals the one chosen, null
            // is sent; otherwise the new emoji is sent.
            val next = if (mine == emoji) null else emoji
            repository.react(message.id, next)
        }
    }

    fun delete(message: ChatMessage) {
        if (message.id.isBlank()) return
        viewModelScope.launch { repository.deleteMessage(message.id) }
    }

    fun mute(muted: Boolean) {
        viewModelScope.launch { repository.setMuted(conversationId, muted) }
    }

    fun hide() {
        viewModelScope.launch { repository.hideConversation(conversationId) }
    }

    fun block() {
        // block and report do nothing until a peer has been set by sync.
        val id = _state.value.peer?.id ?: return
        viewModelScope.launch { repository.block(id) }
    }

    fun unblock() {
        val id = _state.value.peer?.id ?: return
        viewModelScope.launch { repository.unblock(id) }
    }

    /** Fetches and decrypts a file message, then hands the local copy to [onReady]. */
    fun openAttachment(message: ChatMessage, onReady: (File) -> Unit) {
        val payload = message.payload ?: return
        viewModelScope.launch {
            when (val r = repository.fetchAttachment(conversationId, payload)) {
                is AppResult.Ok -> onReady(r.value)
                is AppResult.Err -> _state.value = _state.value.copy(error = r.error)
            }
        }
    }

    fun report(reason: String) {
        val id = _state.value.peer?.id ?: return
        viewModelScope.launch { repository.report(id, reason) }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    companion object {
        const val POLL_MS = 1200L
        const val MAX_BODY = 4000

        fun factory(
            conversationId: String,
            peerName: String,
            peerId: String,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast fails unless the Application is a QuaviviaApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as QuaviviaApp
                ThreadViewModel(app.container.repository, conversationId, peerName, peerId)
            }
        }
    }
}
