/*
 * Declares the app's fixed ARGB colors as top-level values: a night group and a day group that
 * mostly mirror each other by role, plus accent, online, bubble, accent-ink and avatar colors that
 * carry no theme prefix. The theme file draws on these to build its two Material color schemes.
 */
package dev.quavivia.chat.ui.theme

import androidx.compose.ui.graphics.Color

// dark theme

val NightBg = Color(0xFF0D0A11)
val NightTop = Color(0xFF241B1B)
val NightSurface = Color(0xFF191522)
val NightSurface2 = Color(0xFF221D2C)
val NightInk = Color(0xFFF7F2EA)
val NightInk2 = Color(0xFFA9A1B0)
val NightInk3 = Color(0xFF77707F)
val NightLine = Color(0xFF332C40)
val NightGreen = Color(0xFF7FB59B)
val NightRed = Color(0xFFE8808F)

// light theme

val DayBg = Color(0xFFFAF5EE)
val DayMuted = Color(0xFFF2EAE0)
val DayTop = Color(0xFFF9EADA)
val DaySurface = Color(0xFFFFFFFF)
val DaySurface2 = Color(0xFFF2EAE0)
val DayInk = Color(0xFF1B1613)
val DayInk2 = Color(0xFF6F655D)
val DayInk3 = Color(0xFF8C837C)
val DayLine = Color(0xFFE1D3C2)
val DayGreen = Color(0xFF3E8E6C)
val DayRed = Color(0xFFC2455A)

/** One brand accent for both themes. */
val QuaviviaAccent = Color(0xFFF2A65A)
val QuaviviaOnline = Color(0xFF7BC4A2)
/** Bubble of our own messages in the night theme. */
val QuaviviaBubbleOutNight = Color(0xFF2C2438)
/**
 * Dark ink set as onPrimary in both schemes, because both schemes use QuaviviaAccent as primary, so
 * content drawn on the accent gets this same color in either theme.
 */
val QuaviviaAccentInk = Color(0xFF211405)

/** Avatars */
val AvatarWarm = Color(0xFFECA673)
val AvatarRose = Color(0xFFC86B7A)
