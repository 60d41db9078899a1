/*
 * Every failure the app reports to the user; ErrorBanner gives each case its own message.
 */
package dev.quavivia.chat.core

enum class AppError {
    Offline,
    Unauthorized,
    NotFound,
    SlowDown,
    RateLimited,
    Server,
    StorageUnavailable,
    Unknown,
    UsernameTaken,
    Blocked,
    TooLong,
    EmptyMessage,
    Self,
    WeakSecret,
    Rejected,
    AttachmentStorageFull,
    AttachmentTooLarge,
}
