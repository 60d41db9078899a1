/*
 * A failed server call, carrying the AppError it maps to and the server's retry hint.
 */
package dev.quavivia.chat.data.remote

import dev.quavivia.chat.core.AppError

class MessengerException(
    val error: AppError,
    val retryAfterSeconds: Int = 0,
    message: String = "",
) : Exception(message)
