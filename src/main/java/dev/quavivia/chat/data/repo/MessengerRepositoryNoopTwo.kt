/*
 * Holds a private suspending lambda that does nothing when invoked.
 */
package dev.quavivia.chat.data.repo

private val messengerRepositoryNoopTwo: suspend () -> Unit = {}
