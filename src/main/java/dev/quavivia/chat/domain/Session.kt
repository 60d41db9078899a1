package dev.quavivia.chat.domain

/** The signed-in session is the stored one. */
typealias Session = dev.quavivia.chat.data.prefs.StoredSession
