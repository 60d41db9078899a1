/*
 * Holds the profile screen's state, which the view model replaces whole through copy on each
 * change: editable fields, save progress flags, the last error and session-derived values.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.core.AppError
import dev.quavivia.chat.domain.Peer

data class ProfileUiState(
    val me: Peer? = null,
    val displayName: String = "",
    val bio: String = "",
    val showPresence: Boolean = true,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: AppError? = null,
    /** Recovery-key saved flag, taken from the stored session. */
    val recoverySaved: Boolean = false,
    /** Username from the stored session and the loaded profile. */
    val username: String = "",
)
