/*
 * Runs the first-run flow from a single OnboardingUiState. WelcomeScreen collects the view model's
 * state, calls onSignedIn once the state is signed in with no recovery code pending, and passes
 * the state plus view-model method references to WelcomeContent. On each recomposition
 * WelcomeContent shows one of three branches, in priority order: the recovery-code panel,
 * RecoverForm, or the registration form. Registration fields write every keystroke back through
 * the view model into the shared state. RecoverForm instead keeps its own local text and hands it
 * over only on submit.
 */
package dev.quavivia.chat.ui.messenger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.ui.ErrorBanner
import dev.quavivia.chat.ui.SectionLabel
import dev.quavivia.chat.ui.theme.QuaviviaAccent

/**
 * First-run screen: pick a username and display name, see the one-time recovery code,
 * or recover an existing account with username and code.
 */
@Composable
fun WelcomeScreen(
    onSignedIn: () -> Unit,
    viewModel: OnboardingViewModel = viewModel(factory = OnboardingViewModel.Factory),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and every
    // new state value recomposes this function.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Only advance once any recovery code has been acknowledged and dismissed. The effect runs
    // when that condition turns true, not on every recomposition, so onSignedIn is called once.
    val ready = state.signedIn && state.recoveryCode == null
    LaunchedEffect(ready) { if (ready) onSignedIn() }

    // WelcomeContent receives plain lambdas, so it does not depend on the view model.
    WelcomeContent(
        state = state,
        onUsername = viewModel::onUsername,
        onDisplayName = viewModel::onDisplayName,
        onRegister = viewModel::register,
        onAcknowledge = viewModel::acknowledgeRecovery,
        onRecover = viewModel::recover,
        onShowRecovery = viewModel::showRecovery,
        onHideRecovery = viewModel::hideRecovery,
    )
}

/**
 * Stateless: it renders only what the state holds, and every user action leaves through one of the
 * callbacks.
 */
@Composable
fun WelcomeContent(
    state: OnboardingUiState,
    onUsername: (String) -> Unit,
    onDisplayName: (String) -> Unit,
    onRegister: () -> Unit,
    onAcknowledge: () -> Unit,
    onRecover: (String, String) -> Unit,
    onShowRecovery: () -> Unit,
    onHideRecovery: () -> Unit,
) {
    // This is read here because CompositionLocal values can only be read in composition, not
    // inside the onClick lambda that copies the code.
    val context = LocalContext.current
    // Scaffold's inner padding sits outside verticalScroll, so it stays fixed. The 24/32 dp
    // padding sits inside the scroll and moves with the content.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Quavivia",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displaySmall,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "محادثات خاصة بين شخصين. لا رقم هاتف، ولا بريد، ولا شيء غير اسم المستخدم.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )

            // This branch wins over needsRecovery and the registration form. While the code is
            // non-null, WelcomeScreen also holds back onSignedIn, so the user cannot move on
            // without acknowledging.
            if (state.recoveryCode != null) {
                Spacer(Modifier.height(28.dp))
                SectionLabel("رمز الاسترداد")
                Spacer(Modifier.height(8.dp))
                Text(
                    "احفظ هذا الرمز الآن. يظهر مرة واحدة، وهو الطريق الوحيد لاستعادة " +
                        "حسابك إذا غيّرت الجهاز.",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    state.recoveryCode,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant).padding(14.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // copy accepts String?, but in this branch recoveryCode is non-null.
                    Button(onClick = { copy(context, state.recoveryCode) }) { Text("نسخ") }
                    // This is the only control in this panel that leads on. When the state returns
                    // with recoveryCode null and signedIn true, WelcomeScreen advances.
                    TextButton(onClick = onAcknowledge) { Text("حفظت الرمز·ي") }
                }
            } else if (state.needsRecovery) {
                Spacer(Modifier.height(24.dp))
                // onHideRecovery becomes RecoverForm's back action.
                RecoverForm(state, onRecover, onHideRecovery)
            } else {
                Spacer(Modifier.height(28.dp))
                SectionLabel("اسم المستخدم")
                Spacer(Modifier.height(8.dp))
                // The shown value is whatever the view model stores after onUsername, so any
                // trimming or filtering happens there. KeyboardType.Ascii only hints at the
                // keyboard and restricts nothing.
                OutlinedTextField(
                    value = state.username,
                    onValueChange = onUsername,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("username") },
                    supportingText = { Text("يستخدمه الآخرون للعثور عليك.") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Next,
                    ),
                )
                Spacer(Modifier.height(16.dp))
                SectionLabel("الاسم الظاهر")
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = state.displayName,
                    onValueChange = onDisplayName,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("اختياري") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                )

                // This banner only covers the registration branch; RecoverForm renders its own.
                state.error?.let {
                    Spacer(Modifier.height(16.dp))
                    ErrorBanner(it)
                }

                Spacer(Modifier.height(24.dp))
                // The button needs at least 3 username characters and no request in flight. For
                // example, "ab" leaves it disabled and "abc" enables it. There is no upper bound
                // here, and the display name is not required.
                Button(
                    onClick = onRegister,
                    enabled = !state.busy && state.username.length >= 3,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    // While busy the spinner replaces the label, and the disabled state blocks a
                    // second submit.
                    if (state.busy) CircularProgressIndicator(
                        Modifier.height(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp,
                    ) else Text("ابدأ")
                }
                Spacer(Modifier.height(10.dp))
                // Once the state reports needsRecovery, the else-if branch replaces this form.
                TextButton(onClick = onShowRecovery) {
                    Text("استرداد حساب موجود", color = QuaviviaAccent)
                }

                Spacer(Modifier.height(18.dp))
                Text(
                    "لا نطلب كلمة مرور. الحساب مرتبط بهذا الجهاز، ويُستعاد بالرمز فقط.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * The local fields start from state.username only on first composition. remember has no key, so
 * later changes to state.username are ignored, and leaving this branch discards what was typed.
 */
@Composable
private fun RecoverForm(
    state: OnboardingUiState,
    onRecover: (String, String) -> Unit,
    onBack: () -> Unit,
) {
    var username by remember { mutableStateOf(state.username) }
    var code by remember { mutableStateOf("") }
    SectionLabel("استعادة الحساب")
    Spacer(Modifier.height(8.dp))
    // Input is lowercased and then cut to 20 characters. For example, pasting "AliceSmith" yields
    // "alicesmith", and anything past 20 characters is dropped.
    OutlinedTextField(
        value = username, onValueChange = { username = it.lowercase().take(20) },
        modifier = Modifier.fillMaxWidth(), placeholder = { Text("اسم المستخدم") }, singleLine = true,
    )
    Spacer(Modifier.height(10.dp))
    // The code is uppercased and then cut to 60 characters, so lowercase entry matches an
    // uppercase code.
    OutlinedTextField(
        value = code, onValueChange = { code = it.uppercase().take(60) },
        modifier = Modifier.fillMaxWidth(), placeholder = { Text("رمز الاسترداد") }, singleLine = true,
    )
    state.error?.let {
        Spacer(Modifier.height(12.dp))
        ErrorBanner(it)
    }
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button requires at least 3 username characters and at least 20 code characters after
        // the filters above. A 19-character code keeps it disabled.
        Button(
            onClick = { onRecover(username, code) },
            enabled = !state.busy && username.length >= 3 && code.length >= 20,
        ) {
            Text(if (state.busy) "جارٍ…" else "استعادة")
        }
        TextButton(onClick = onBack) { Text("رجوع", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    // For AppError.Unauthorized, this inline message appears in addition to the ErrorBanner above.
    if (state.error == AppError.Unauthorized) {
        Spacer(Modifier.height(10.dp))
        Text("الاسم أو الرمز غير صحيح.", color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The first argument of newPlainText is the clip's descriptive label; only the second argument is
 * the copied text.
 */
private fun copy(context: Context, value: String?) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Quavivia recovery code", value))
}
