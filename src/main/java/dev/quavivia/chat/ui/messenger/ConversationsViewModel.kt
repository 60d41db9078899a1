/*
 * Holds the inbox screen's state in one StateFlow that the UI observes, and replaces it through
 * copy() on each change. start() runs a loop that refreshes the conversation list, flushes the
 * repository outbox and waits POLL_MS, until stop() cancels it. Typing goes through onQueryChange,
 * which debounces a username lookup, while search() runs the lookup at once; both feed runSearch,
 * which writes either a result or a not-found flag. startChat opens a conversation and hands it to
 * a callback. Repository errors from any path land in the shared error field until it is cleared.
 */
package dev.quavivia.chat.ui.messenger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.quavivia.chat.QuaviviaApp
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.repo.MessengerRepository
import dev.quavivia.chat.domain.ConversationSummary
import dev.quavivia.chat.domain.Peer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the inbox list, its periodic polling, and the find-by-username search.
 */
class ConversationsViewModel(private val repository: MessengerRepository) : ViewModel() {

    private val _state = MutableStateFlow(ConversationsUiState())
    val state: StateFlow<ConversationsUiState> = _state.asStateFlow()

    private var pollJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Set while a conversations request is in flight, so an overlapping refresh call, such as a
     * poll tick during a slow request, is dropped rather than queued.
     */
    private var refreshing = false

    fun start() {
        // Calling start twice while polling keeps a single loop; after stop, it launches a fresh
        // one.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                // refresh launches its own coroutine and returns at once, so the loop flushes and
                // sleeps without waiting for the list.
                refresh()
                repository.flushOutbox() // re-send anything pending
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    fun refresh() {
        if (refreshing) return
        refreshing = true
        viewModelScope.launch {
            try {
                when (val result = repository.conversations()) {
                    is AppResult.Ok -> _state.value =
                        _state.value.copy(loading = false, conversations = result.value, error = null)
                    is AppResult.Err -> _state.value =
                        _state.value.copy(loading = false, error = result.error)
                }
            } finally {
                // Reset in finally so a thrown or cancelled request never leaves the flag stuck
                // true, which would block every later refresh.
                refreshing = false
            }
        }
    }

    fun onQueryChange(value: String) {
        _state.value = _state.value.copy(
            error = null,
            query = value,
            searching = false,
            searchResult = null,
            searchMissed = false,
        )
        searchJob?.cancel()
        // For example, " @alice " becomes "alice" and is searched after 300 ms, while "@al" gives
        // "al", which is too short, so only the cleared state remains. Each keystroke cancels the
        // pending lookup, so only the last query in a burst runs.
        val username = value.trim().removePrefix("@")
        if (username.length < 3) return
        searchJob = viewModelScope.launch {
            delay(SEARCH_DEBOUNCE_MS)
            runSearch(username)
        }
    }

    /** Immediate search for the current query, without debounce. */
    fun search() {
        val username = _state.value.query.trim().removePrefix("@")
        if (username.length < 3) return
        // Cancels a pending lookup so the same name is not searched twice, and keeps this one so
        // that the next keystroke cancels it.
        searchJob?.cancel()
        searchJob = viewModelScope.launch { runSearch(username) }
    }

    private suspend fun runSearch(username: String) {
        _state.value = _state.value.copy(searching = true, searchResult = null, searchMissed = false)
        // A successful lookup that finds no user returns null, which sets searchMissed; an error
        // leaves searchResult null and reports through error.
        when (val result = repository.findUser(username)) {
            is AppResult.Ok -> _state.value = _state.value.copy(
                searching = false,
                searchResult = result.value,
                searchMissed = result.value == null,
            )
            is AppResult.Err -> _state.value =
                _state.value.copy(searching = false, error = result.error)
        }
    }

    /**
     * onOpened runs only when the conversation opens; a failure goes to the shared error field
     * instead.
     */
    fun startChat(peer: Peer, onOpened: (ConversationSummary) -> Unit) {
        viewModelScope.launch {
            when (val result = repository.openConversation(peer.username)) {
                is AppResult.Ok -> onOpened(result.value)
                is AppResult.Err -> _state.value = _state.value.copy(error = result.error)
            }
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    companion object {
        const val POLL_MS = 1500L
        const val SEARCH_DEBOUNCE_MS = 300L

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Reads the Application from the creation extras and takes the repository from its
                // container.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as QuaviviaApp
                ConversationsViewModel(app.container.repository)
            }
        }
    }
}
