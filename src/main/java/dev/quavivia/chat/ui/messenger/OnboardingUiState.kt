/*
 * Holds the onboarding screen's form input, busy flag, error and recovery-code status as one
 * immutable value that the view model replaces with a copy on each change.
 */
package dev.quavivia.chat.ui.messenger

import dev.quavivia.chat.core.AppError

data class OnboardingUiState(
    val username: String = "",
    val displayName: String = "",
    val busy: Boolean = false,
    val error: AppError? = null,
    /** Non-null once an account exists but the recovery key hasn't been acknowledged. */
    val recoveryCode: String? = null,
    val recoverySaved: Boolean = false,
    val signedIn: Boolean = false,
    val needsRecovery: Boolean = false,
)
