/*
 * The app's typography: Material 3's defaults.
 */
package dev.quavivia.chat.ui.theme

import androidx.compose.material3.Typography

val QuaviviaTypography = Typography()
