/*
 * Pairs an optional session with an optional peer; either may be null.
 */
package dev.quavivia.chat.domain

data class Bootstrap(val session: Session?, val me: Peer?)
