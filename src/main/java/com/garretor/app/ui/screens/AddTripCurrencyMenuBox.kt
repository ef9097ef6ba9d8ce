/*
 * Draws the currency picker inside an exposed dropdown menu box: a text field shows the current
 * choice, and a menu lists every entry from TripSupportedCurrencies. All state lives in
 * MutableState objects passed in by the caller, so the screen recomposes from values this class
 * writes. The invoke operator needs the scope of an ExposedDropdownMenuBox, because menuAnchor and
 * ExposedDropdownMenu come from that scope.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDirection

@OptIn(ExperimentalMaterial3Api::class)
internal class AddTripCurrencyMenuBox(
    private val selectedCurrency: MutableState<CurrencyOption>,
    private val currencyDropdownExpanded: MutableState<Boolean>,
    private val customCurrencyCode: MutableState<String>,
    private val customCurrencyError: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) = with(scope) {
        // Builds the field text from symbol, code and name; for example, symbol $, code USD and
        // name US Dollar give "$ USD - US Dollar".
        val menuText = "${selectedCurrency.value.symbol} ${selectedCurrency.value.code} - ${selectedCurrency.value.name}"
        // Read-only anchor field showing the selected currency; the menu below does the picking.
        OutlinedTextField(
            value = menuText,
            onValueChange = { },
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            readOnly = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Rtl),
            label = { Text("Currency") },
            leadingIcon = { Icon(Icons.Default.ShoppingCart, contentDescription = null) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = currencyDropdownExpanded.value)
            },
        )
        // remember keeps one lambda instance across recompositions, so the menu is not handed a
        // new dismiss callback each time.
        val onDismiss: () -> Unit = remember {
            { currencyDropdownExpanded.value = false }
        }
        // The menu is shown only while currencyDropdownExpanded is true; dismissing it or picking
        // an item sets that flag back to false.
        ExposedDropdownMenu(
            expanded = currencyDropdownExpanded.value,
            onDismissRequest = onDismiss,
        ) {
            // Each item shows the currency name with its code as a small trailing label. Picking
            // an item stores it as the selection and also clears any custom-code error left from
            // earlier input.
            TripSupportedCurrencies.getAll().forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.name, style = MaterialTheme.typography.bodyLarge) },
                    onClick = {
                        selectedCurrency.value = option
                        customCurrencyError.value = false
                        currencyDropdownExpanded.value = false
                    },
                    trailingIcon = { Text(option.code, style = MaterialTheme.typography.labelSmall) },
                )
            }
        }
    }
}
