/*
 * Colour constants shared by the Compose screens for text, backgrounds and accents.
 */
package com.prilelor.samachar.ui.theme

import androidx.compose.ui.graphics.Color

val BongoOrange = Color(0xFFF57C00)
val BongoMaroon = Color(0xFF7B1E24)
val Background = Color(0xFFF5F5F5)
val MediumGray = Color(0xFF757575)
