/*
 * Wraps content in MaterialTheme with a single light scheme built from the Color.kt palette.
 */
package com.garretor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Cards whose container is primaryContainer get the gold accent when this theme is applied.
 */
private val LightColors = lightColorScheme(
    primary = DarkBrown,
    onPrimary = Color.White,
    primaryContainer = GoldAccent,
    onPrimaryContainer = DarkBrown,
    secondary = MoneyGreen,
    onSecondary = Color.White,
    background = Color.White,
    onBackground = DarkBrown,
    surface = CreamSurface,
    onSurface = DarkBrown
)

@Composable
fun GarretorTheme(content: @Composable () -> Unit) {
    // LightColors applies whatever the system setting, since no other scheme is chosen.
    MaterialTheme(colorScheme = LightColors, content = content)
}
