package com.garretor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.garretor.app.viewmodel.TripsViewModel

internal class AddTripSaveAction(
    private val isCustomSelected: Boolean,
    private val viewModel: TripsViewModel,
    private val onNavigateBack: Function0<Unit>,
    private val name: MutableState<String>,
    private val nameError: MutableState<Boolean>,
    private val customCurrencyCode: MutableState<String>,
    private val customCurrencyError: MutableState<Boolean>,
    private val selectedCurrency: MutableState<CurrencyOption>,
) : Function0<Unit> {
    override fun invoke() {
        // Both checks run before deciding, so name and currency errors can be flagged in one
        // press.
        var hasError = false
        if (this.name.value.isBlank()) {
            this.nameError.value = true
            hasError = true
        }

        if (this.isCustomSelected && this.customCurrencyCode.value.isBlank()) {
            this.customCurrencyError.value = true
            hasError = true
        }

        if (!hasError) {
            // The branch follows the flag captured at construction, not the current
            // selectedCurrency.
            val finalCurrency: String = if (this.isCustomSelected)
                this.customCurrencyCode.value.trim()
            else
                this.selectedCurrency.value.code
            this.viewModel.addTrip(this.name.value.trim(), finalCurrency)
            // Reached only when validation passed.
            this.onNavigateBack.invoke()
        }

    }
}
