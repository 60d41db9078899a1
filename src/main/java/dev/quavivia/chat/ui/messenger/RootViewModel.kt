/*
 * Decides the first screen: runs MessengerRepository.bootstrap once, then follows the stored
 * session, so sign-in and sign-out move QuaviviaNav and the theme follows the setting. The sync
 * service runs while signed in.
 */
package dev.quavivia.chat.ui.messenger

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.quavivia.chat.QuaviviaApp
import dev.quavivia.chat.core.AppResult
import dev.quavivia.chat.service.SyncService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RootViewModel(private val app: Application) : ViewModel() {
    private val container = (app as QuaviviaApp).container
    private val _state = MutableStateFlow(RootUiState())
    val state: StateFlow<RootUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val signedIn = when (val r = container.repository.bootstrap()) {
                is AppResult.Ok -> r.value != null
                is AppResult.Err -> container.session.current().signedIn
            }
            _state.value = _state.value.copy(loading = false, signedIn = signedIn)
            container.session.session.collect { s ->
                // A fresh registration counts once its recovery code is acknowledged.
                val nowIn = s.signedIn && (s.recoverySaved || _state.value.signedIn)
                if (nowIn) SyncService.start(app) else if (_state.value.signedIn) SyncService.stop(app)
                _state.value = _state.value.copy(signedIn = nowIn, themeMode = s.themeMode)
            }
        }
    }

    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { RootViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!) }
        }
    }
}
