/*
 * Named palette colors, read by the light color scheme and by card backgrounds.
 */
package com.garretor.app.ui.theme

import androidx.compose.ui.graphics.Color

val DarkBrown = Color(0xFF4E342E)
val CreamSurface = Color(0xFFFFF8E7)
val GoldAccent = Color(0xFFF2C94C)
val MoneyGreen = Color(0xFF2E7D32)
