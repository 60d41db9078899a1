/*
 * Holds root screen state; the defaults mean loading, signed out and system theme.
 */
package dev.quavivia.chat.ui.messenger

data class RootUiState(
    val loading: Boolean = true,
    val signedIn: Boolean = false,
    val themeMode: String = "system",
)
