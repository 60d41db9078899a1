/*
 * Draws an editable profile form backed by ProfileViewModel. ProfileScreen collects the model's
 * state and hands it, with the model's handler methods, to the stateless ProfileContent. Each edit
 * or tap goes out through a callback, and the redraw happens only when the model publishes a new
 * ProfileUiState. The private helpers FieldLabel and FilledField give the text fields a shared
 * right-to-left look.
 */
package dev.quavivia.chat.ui.messenger

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.quavivia.chat.ui.Avatar
import dev.quavivia.chat.ui.ErrorBanner
import dev.quavivia.chat.ui.theme.QuaviviaAccent

@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    model: ProfileViewModel = viewModel(factory = ProfileViewModel.Factory),
) {
    // The delegated value recomposes the screen on every new state, and collection pauses while
    // the lifecycle is below STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    // The arguments bind by position. onDisplayName and onBio are both (String) -> Unit, so
    // swapping them would still compile but would send each field's edits to the other handler.
    ProfileContent(state, onBack, model::onDisplayName, model::onBio, model::onShowPresence, model::save)
}

/**
 * Keeps only scroll state of its own and draws everything else from the given state, so it can be
 * shown with any ProfileUiState without a view model.
 */
@Composable
fun ProfileContent(
    state: ProfileUiState,
    onBack: () -> Unit,
    onDisplayName: (String) -> Unit,
    onBio: (String) -> Unit,
    onShowPresence: (Boolean) -> Unit,
    onSave: () -> Unit,
) {
    // Scrollable column inside the Scaffold's inner padding.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
        ) {
            // Header row: title + save action.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("الملف الشخصي", style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground)
                // The weighted spacer takes the leftover width, which pushes the save action to
                // the far end of the row.
                Spacer(Modifier.weight(1f))
                // Switches to its saved wording when state.saved is true. While state.saving is
                // true, clicks are disabled, so repeated taps cannot call onSave again. Clipping
                // before clickable keeps the ripple inside the rounded corners, and padding after
                // clickable enlarges the touch area.
                Text(
                    if (state.saved) "تم الحفظ" else "حفظ",
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !state.saving, onClick = onSave)
                        .padding(6.dp),
                    color = QuaviviaAccent, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                )
            }

            Spacer(Modifier.height(10.dp))

            // Big centered avatar + name + @username.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A blank display name (empty or whitespace only) falls back to the username. For
                // example, displayName "  " with username "u1" shows "u1" here and in the title
                // below.
                Avatar(name = state.displayName.ifBlank { state.username }, size = 92)
                Spacer(Modifier.height(14.dp))
                Text(state.displayName.ifBlank { state.username },
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text("@${state.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
            }

            Spacer(Modifier.height(18.dp))
            FieldLabel("الاسم")
            // The name is edited on a single line.
            FilledField(state.displayName, onDisplayName, singleLine = true)
            Spacer(Modifier.height(12.dp))
            FieldLabel("نبذة")
            // The bio field allows several lines and shows a placeholder while empty.
            FilledField(state.bio, onBio, singleLine = false, placeholder = "سطر أو سطران عنك")

            Spacer(Modifier.height(24.dp))
            // Presence toggle: title with the muted hint under it, switch on the other side.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // End alignment lines up the title and the hint on the same side as the field
                // labels.
                Column(horizontalAlignment = Alignment.End) {
                    Text("إظهار حالة الاتصال", fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onBackground)
                    Spacer(Modifier.height(2.dp))
                    Text("عند الإيقاف لا يظهر للآخرين أنك متصل الآن.",
                        fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.End)
                }
                Spacer(Modifier.weight(1f))
                // The switch does not flip on its own. Its position changes only after
                // onShowPresence leads the model to publish a new showPresence.
                Switch(
                    checked = state.showPresence,
                    onCheckedChange = onShowPresence,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        checkedTrackColor = QuaviviaAccent,
                        uncheckedThumbColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        uncheckedTrackColor = MaterialTheme.colorScheme.surface,
                    ),
                )
            }
            // The gap and the banner appear only while state.error is non-null, so no empty space
            // is left when there is no error.
            state.error?.let { Spacer(Modifier.height(18.dp)); ErrorBanner(it) }

            // Keeps the last item clear of the bottom edge when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun FieldLabel(text: String) {
    // Label right-aligned above the field (RTL).
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(text, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = 4.dp, bottom = 4.dp))
    }
}

/**
 * Draws a fixed-height rounded box that stacks an optional placeholder under a bare
 * BasicTextField, because BasicTextField draws no placeholder itself.
 */
@Composable
private fun FilledField(value: String, onValueChange: (String) -> Unit, singleLine: Boolean, placeholder: String = "") {
    // Tonal (surface-style) card with right-aligned text + placeholder (RTL).
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // The placeholder shows only when the value is blank and a non-blank placeholder was
        // passed. The name field passes none, so it never shows one.
        if (value.isBlank() && placeholder.isNotBlank())
            Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        // Placed after the placeholder in the Box, so it draws on top of it. Right-aligned text
        // keeps typed input on the same side as the placeholder.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp,
                textAlign = TextAlign.Right,
            ),
            singleLine = singleLine,
            cursorBrush = SolidColor(QuaviviaAccent),
        )
    }
}
