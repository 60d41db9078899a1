/*
 * Serializable payload that pairs the id of the user being reported with a reason string.
 */
package dev.quavivia.chat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReportRequest(val userId: String, val reason: String)
