/*
 * Validates the add-trip form on save, and only when it is valid adds the trip through the view
 * model and navigates back.
 */
package com.garretor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.garretor.app.viewmodel.TripsViewModel

internal class AddTripSaveAction(
    private val isCustomSelected: Boolean,
    private val viewModel: TripsViewModel,
    private val onNavigateBack: () -> Unit,
    private val name: MutableState<String>,
    private val nameError: MutableState<Boolean>,
    private val customCurrencyCode: MutableState<String>,
    private val customCurrencyError: MutableState<Boolean>,
    private val selectedCurrency: MutableState<CurrencyOption>,
) : () -> Unit {
    override fun invoke() {
        // Both checks run before anything returns, so a blank name and a blank custom code are
        // flagged together on one tap.
        var hasError = false
        if (name.value.isBlank()) {
            nameError.value = true
            hasError = true
        }

        if (isCustomSelected && customCurrencyCode.value.isBlank()) {
            customCurrencyError.value = true
            hasError = true
        }

        if (!hasError) {
            // With a custom currency selected, the typed code is trimmed and used. Otherwise the
            // selected option's code, such as "USD", is saved.
            val finalCurrency = if (isCustomSelected)
                customCurrencyCode.value.trim()
            else
                selectedCurrency.value.code
            // The name is trimmed before saving, and navigation happens only after addTrip
            // returns.
            viewModel.addTrip(name.value.trim(), finalCurrency)
            onNavigateBack()
        }
    }
}
