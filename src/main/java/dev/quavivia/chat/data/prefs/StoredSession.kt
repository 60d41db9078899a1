/*
 * Holds the stored session values as one immutable snapshot. Every field has a default, so an
 * instance built with no arguments reads as signed out.
 */
package dev.quavivia.chat.data.prefs

/** Persisted session state. */
data class StoredSession(
    val token: String = "",
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    /** True once the user's recovery data has been saved. */
    val recoverySaved: Boolean = false,
    /** The saved theme preference; "system" by default. */
    val themeMode: String = "system",
    /** True when a device secret is stored. */
    val hasDeviceSecret: Boolean = false,
    /** The API base URL of this session's account. */
    val apiBaseUrl: String = "",
    /** The user's "notify on text messages" setting. */
    val notifyText: Boolean = false,
) {
    /**
     * Sign-in depends only on the token. A blank or all-space token counts as signed out, even
     * when userId or username are filled.
     */
    val signedIn: Boolean get() = token.isNotBlank()
}
