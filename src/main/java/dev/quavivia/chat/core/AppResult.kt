/*
 * The outcome of a repository call: a value, or an AppError with the server's retry hint.
 */
package dev.quavivia.chat.core

sealed class AppResult<out T> {
    data class Ok<out T>(val value: T) : AppResult<T>()

    data class Err(val error: AppError, val retryAfterSeconds: Int = 0) : AppResult<Nothing>()
}

/** The value of an [AppResult.Ok], or null for an error. */
fun <T> AppResult<T>.valueOrNull(): T? = (this as? AppResult.Ok)?.value
