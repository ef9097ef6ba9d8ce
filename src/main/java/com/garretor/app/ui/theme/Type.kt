/*
 * Declares the Cairo font family from one bundled font resource.
 */
package com.garretor.app.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.garretor.app.R

val Cairo = FontFamily(Font(R.font.cairo))
