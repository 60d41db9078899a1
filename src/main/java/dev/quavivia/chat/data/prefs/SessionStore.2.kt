/*
 * Adds a Context property returning the Preferences DataStore for session data.
 */
package dev.quavivia.chat.data.prefs

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.sessionDataStore by preferencesDataStore("quavivia_session")
