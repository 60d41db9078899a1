/*
 * Settings over what SessionStore and the repository offer: theme mode, message text in
 * notifications, the server URL and sign out. Each value shows what is stored; the root view model
 * follows the session, so a new theme applies at once and sign out returns to Welcome.
 */
package dev.quavivia.chat.ui.messenger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.quavivia.chat.QuaviviaApp
import dev.quavivia.chat.data.prefs.SessionStore
import dev.quavivia.chat.data.prefs.StoredSession
import dev.quavivia.chat.data.repo.MessengerRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val store: SessionStore,
    private val repository: MessengerRepository,
) : ViewModel() {
    val state: StateFlow<StoredSession?> = store.session.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun setThemeMode(mode: String) { viewModelScope.launch { store.setThemeMode(mode) } }
    fun setNotifyText(show: Boolean) { viewModelScope.launch { store.setNotifyText(show) } }
    fun setApiBaseUrl(url: String) { viewModelScope.launch { store.setApiBaseUrl(url.trim()) } }
    fun signOut() { viewModelScope.launch { repository.signOut() } }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as QuaviviaApp
                SettingsViewModel(app.container.session, app.container.repository)
            }
        }
    }
}

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    model: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory),
) {
    val session by model.state.collectAsStateWithLifecycle()
    val s = session ?: return
    var url by remember { mutableStateOf(s.apiBaseUrl) }
    LaunchedEffect(s.apiBaseUrl) { url = s.apiBaseUrl }
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("الإعدادات", style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.weight(1f))
                Action("رجوع", onBack)
            }
            Spacer(Modifier.height(12.dp))
            Label("المظهر")
            listOf("system" to "حسب الجهاز", "light" to "فاتح", "dark" to "داكن").forEach { (mode, label) ->
                Row(
                    Modifier.fillMaxWidth().clickable { model.setThemeMode(mode) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = s.themeMode == mode, onClick = { model.setThemeMode(mode) })
                    Text(label, color = MaterialTheme.colorScheme.onBackground)
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("إظهار نص الرسالة في الإشعارات", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground)
                Switch(checked = s.notifyText, onCheckedChange = model::setNotifyText)
            }
            Spacer(Modifier.height(16.dp))
            Label("عنوان الخادم")
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text("الخادم الافتراضي") },
            )
            Action("حفظ العنوان") { model.setApiBaseUrl(url) }
            Spacer(Modifier.height(24.dp))
            Action("تسجيل الخروج", model::signOut)
        }
    }
}

@Composable
private fun Label(text: String) {
    Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground)
}
