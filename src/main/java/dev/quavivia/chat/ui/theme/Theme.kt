/*
 * Wraps content in MaterialTheme with QuaviviaTypography and one of two fixed color schemes, picked
 * by darkTheme, which defaults to the system setting. Both schemes share the accent as primary and
 * differ in surfaces, inks, lines and error colors. After each successful composition it also sets
 * the status bar icon contrast to match the chosen scheme.
 */
package dev.quavivia.chat.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val NightScheme = darkColorScheme(
    primary = QuaviviaAccent,
    onPrimary = QuaviviaAccentInk,
    primaryContainer = NightSurface2,
    onPrimaryContainer = NightInk,
    background = NightBg,
    onBackground = NightInk,
    surface = NightSurface,
    onSurface = NightInk,
    surfaceVariant = NightSurface2,
    onSurfaceVariant = NightInk2,
    error = NightRed,
    onError = NightBg,
    outline = NightLine,
    outlineVariant = NightLine,
)

private val DayScheme = lightColorScheme(
    primary = QuaviviaAccent,
    onPrimary = QuaviviaAccentInk,
    primaryContainer = DaySurface2,
    onPrimaryContainer = DayInk,
    background = DayBg,
    onBackground = DayInk,
    surface = DaySurface,
    onSurface = DayInk,
    surfaceVariant = DaySurface2,
    onSurfaceVariant = DayInk2,
    error = DayRed,
    onError = DaySurface,
    outline = DayLine,
    outlineVariant = DayLine,
)

/** Quavivia's theme. */
@Composable
fun QuaviviaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) NightScheme else DayScheme

    val view = LocalView.current
    // Skipped in the IDE preview, where view.isInEditMode is true.
    if (!view.isInEditMode) {
        SideEffect {
            // The cast yields null when the view's context is not an Activity, and then the status
            // bar is left unchanged.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                // Light status bars means dark icons, so the day scheme gets dark icons and the
                // night scheme gets light ones.
                WindowCompat.getInsetsController(window, view)
                    .isAppearanceLightStatusBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = QuaviviaTypography,
        content = content,
    )
}
