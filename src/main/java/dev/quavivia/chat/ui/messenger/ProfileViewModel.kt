/*
 * Drives the profile editing screen by filling one state flow from two sources: the stored session
 * (recovery flag, username) and the repository's own-profile result. It then takes field edits and
 * submits them. Each edit clears the saved flag, so a later successful save sets it again. save
 * snapshots the fields before launching, and the saving flag drops repeated taps while a request
 * runs. The session collector and load both write username, so whichever writes last wins.
 */
package dev.quavivia.chat.ui.messenger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import dev.quavivia.chat.QuaviviaApp
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.data.prefs.SessionStore
import dev.quavivia.chat.data.repo.MessengerRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ProfileViewModel(
    private val repository: MessengerRepository,
    private val store: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    init {
        // Track recovery-key saved flag + username from the session.
        store.session
            .onEach {
                _state.value = _state.value.copy(
                    recoverySaved = it.recoverySaved,
                    username = it.username,
                )
            }
            .launchIn(viewModelScope)
        load()
    }

    fun load() {
        viewModelScope.launch {
            when (val r = repository.me()) {
                is AppResult.Ok -> {
                    _state.value = _state.value.copy(
                        me = r.value,
                        displayName = r.value.displayName,
                        bio = r.value.bio,
                        // The server shows one's own profile online only while presence is shown.
                        showPresence = r.value.online,
                        username = r.value.username,
                    )
                }
                is AppResult.Err -> _state.value = _state.value.copy(error = r.error)
            }
        }
    }

    /**
     * Inputs are capped at 40 characters for the name and 200 for the bio, so a 45-character paste
     * keeps its first 40.
     */
    fun onDisplayName(value: String) { _state.value = _state.value.copy(displayName = value.take(40), saved = false) }
    fun onBio(value: String) { _state.value = _state.value.copy(bio = value.take(200), saved = false) }
    fun onShowPresence(value: Boolean) { _state.value = _state.value.copy(showPresence = value, saved = false) }

    fun save() {
        // The saving flag is set synchronously before the launch, so a second tap arriving before
        // the request finishes sees it and returns.
        if (_state.value.saving) return
        // Snapshot the submitted values before the state changes.
        val submittedName = _state.value.displayName
        val submittedBio = _state.value.bio
        val submittedPresence = _state.value.showPresence
        _state.value = _state.value.copy(saving = true, error = null)
        viewModelScope.launch {
            // A blank name becomes null, so "   " is sent as no name rather than an empty one,
            // while the bio is only trimmed and always sent.
            val nameParam = submittedName.trim().ifBlank { null }
            when (val r = repository.updateProfile(
                displayName = nameParam,
                bio = submittedBio.trim(),
                showPresence = submittedPresence,
            )) {
                is AppResult.Ok -> _state.value = _state.value.copy(saving = false, saved = true)
                is AppResult.Err -> _state.value = _state.value.copy(saving = false, error = r.error)
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // This cast assumes the Application is QuaviviaApp, whose container supplies both
                // dependencies.
                val app = get(APPLICATION_KEY) as QuaviviaApp
                ProfileViewModel(app.container.repository, app.container.session)
            }
        }
    }
}
