/*
 * Handles edits to the custom currency code, writing accepted text into shared state and clearing
 * its error flag.
 */
package com.garretor.app.ui.screens

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class AddTripCustomCodeChange(
    private val customCurrencyCode: MutableState<String>,
    private val customCurrencyError: MutableState<Boolean>,
) : (String) -> Unit {
    // Custom codes are capped at five characters and stored upper-case.
    override fun invoke(code: String) {
        // Longer input is ignored whole, not cut, so the field keeps its previous value.
        if (code.length <= 5) {
            customCurrencyCode.value = code.uppercase(Locale.ROOT)
            customCurrencyError.value = false
        }
    }
}
