/*
 * Drives onboarding: it cleans name input, registers or recovers an account through the
 * repository, and publishes one state flow for the UI. From construction on, session updates from
 * the store are merged into that state. Register and recover set busy before launching and return
 * early while busy. A returned recovery code stays in state until acknowledgeRecovery marks it
 * saved.
 */
package dev.quavivia.chat.ui.messenger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.quavivia.chat.QuaviviaApp
import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.prefs.SessionStore
import dev.quavivia.chat.data.repo.MessengerRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class OnboardingViewModel(
    private val repository: MessengerRepository,
    private val store: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    init {
        // Only recoverySaved and signedIn are overwritten, so form fields, busy and error survive
        // each session emission; collection lasts for the view model's lifetime. A session saved
        // by register counts as signed in only once its recovery code is acknowledged.
        store.session.onEach { session ->
            _state.value = _state.value.copy(
                recoverySaved = session.recoverySaved,
                signedIn = session.signedIn && session.recoverySaved,
            )
        }.launchIn(viewModelScope)
    }

    fun onUsername(value: String) {
        // Lowercases, keeps only letters, digits and underscores, then cuts to 20 characters, so
        // "Ana.Smith!" becomes "anasmith"; any edit also clears a shown error.
        _state.value = _state.value.copy(
            username = value.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(20),
            error = null,
        )
    }

    fun onDisplayName(value: String) {
        _state.value = _state.value.copy(displayName = value.take(40), error = null)
    }

    /** Requires a username of at least 3 characters; a blank display name falls back to the username. */
    fun register() {
        // The snapshot is what gets sent, so edits made while the request runs do not change the
        // submitted names.
        val snapshot = _state.value
        if (snapshot.busy) return
        if (snapshot.username.length < 3) {
            _state.value = snapshot.copy(error = AppError.Rejected)
            return
        }
        _state.value = snapshot.copy(busy = true, error = null)
        viewModelScope.launch {
            // A blank display name such as "  " is replaced by the username; both result branches
            // copy the current state rather than the snapshot, keeping session updates that
            // arrived meanwhile.
            when (val result = repository.register(snapshot.username, snapshot.displayName.ifBlank { snapshot.username })) {
                is AppResult.Ok -> _state.value = _state.value.copy(busy = false, recoveryCode = result.value)
                is AppResult.Err -> _state.value = _state.value.copy(busy = false, error = result.error)
            }
        }
    }

    fun acknowledgeRecovery() {
        viewModelScope.launch {
            repository.markRecoverySaved()
            // Runs only after markRecoverySaved returns, and sets signedIn locally without waiting
            // for the session flow.
            _state.value = _state.value.copy(recoveryCode = null, signedIn = true)
        }
    }

    fun recover(username: String, code: String) {
        if (_state.value.busy) return
        _state.value = _state.value.copy(busy = true, error = null)
        viewModelScope.launch {
            // A non-null result is a fresh recovery code that still needs acknowledging; null
            // signs the user in at once.
            when (val result = repository.recover(username, code)) {
                is AppResult.Ok -> _state.value = _state.value.copy(
                    busy = false,
                    // Without a new recovery code the user is signed in directly.
                    signedIn = result.value == null,
                    recoverySaved = result.value == null,
                    recoveryCode = result.value,
                    needsRecovery = false,
                )
                is AppResult.Err -> _state.value = _state.value.copy(busy = false, error = result.error)
            }
        }
    }

    /**
     * These only toggle the recovery form and clear errors; they start no work.
     */
    fun showRecovery() { _state.value = _state.value.copy(needsRecovery = true, error = null) }
    fun hideRecovery() { _state.value = _state.value.copy(needsRecovery = false, error = null) }

    companion object {
        val Factory = viewModelFactory {
            initializer {
                // The application must be a QuaviviaApp, whose container supplies the shared
                // repository and session store.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as QuaviviaApp
                OnboardingViewModel(app.container.repository, app.container.session)
            }
        }
    }
}
