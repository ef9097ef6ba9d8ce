/*
 * Builds the form for creating a trip: a required name, a currency picked from the fixed
 * currencyOptions list, and, when the option flagged isCustom is picked, a typed currency code.
 * All inputs live in remembered Compose state local to AddTripScreen. Dropdown item clicks write
 * selectedCurrency and reset the custom code, and each text field clears its own error flag on
 * edit. The Save button validates and sets the error flags that drive each field's isError and
 * supporting text. Only when both checks pass does it hand the trimmed name and resolved code to
 * TripsViewModel.addTrip, whose callback calls onNavigateBack.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garretor.app.ui.theme.DarkBrown
import com.garretor.app.viewmodel.TripsViewModel

// ── Currency options ──────────────────────────────────────────────────────────

val currencyOptions = listOf(
    CurrencyOption("SAR",   "ريال سعودي",    "🇸🇦"),
    CurrencyOption("USD",   "دولار أمريكي",  "🇺🇸"),
    CurrencyOption("EUR",   "يورو",           "🇪🇺"),
    CurrencyOption("AED",   "درهم إماراتي",  "🇦🇪"),
    CurrencyOption("KWD",   "دينار كويتي",   "🇰🇼"),
    CurrencyOption("EGP",   "جنيه مصري",    "🇪🇬"),
    CurrencyOption("OTHER", "أخرى",          "🏳️", isCustom = true),
)

// ── Screen ────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddTripScreen(
    onNavigateBack: () -> Unit,
    viewModel: TripsViewModel = viewModel(),
) {
    // Form state is held with remember, so it resets whenever the composable leaves composition;
    // tripName keeps the raw typed text, and trimming happens only at save.
    var tripName             by remember { mutableStateOf("") }
    // Starts on the first list entry, the SAR option, so saving without touching the dropdown
    // records SAR.
    var selectedCurrency     by remember { mutableStateOf(currencyOptions[0]) }
    // Set only by the Save handler and cleared by the next edit of the name field.
    var tripNameError        by remember { mutableStateOf(false) }
    // Drives both the menu and its trailing arrow icon; it is toggled by taps on the anchor field
    // and forced closed by a dismiss or an item pick.
    var currencyDropdownOpen by remember { mutableStateOf(false) }
    // Holds at most five uppercase A–Z letters, as the field's onValueChange enforces; it is
    // emptied whenever any dropdown item is clicked, including the custom one again.
    var customCurrencyCode   by remember { mutableStateOf("") }
    // Raised by Save only when the custom option is selected with an empty code.
    var customCodeError      by remember { mutableStateOf(false) }

    // Read from the composition local so the back icon can be swapped for a right-to-left layout.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Recomputed from selectedCurrency on every recomposition; the custom code field and the Save
    // checks both key off this value.
    val isCustomSelected = selectedCurrency.isCustom

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("رحلة جديدة", color = DarkBrown) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // In Rtl the forward arrow is drawn, otherwise the back arrow; either way
                        // the click calls onNavigateBack.
                        Icon(
                            imageVector = if (isRtl) Icons.Default.ArrowForward
                                          else Icons.Default.ArrowBack,
                            contentDescription = "رجوع",
                            tint = DarkBrown,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    navigationIconContentColor = DarkBrown,
                    titleContentColor = DarkBrown,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Trip name ────────────────────────────────────────────────────
            OutlinedTextField(
                value = tripName,
                onValueChange = { tripName = it; tripNameError = false },
                label = { Text("اسم الرحلة *") },
                placeholder = { Text("مثال: عمرة نوفمبر ٢٠٢٦", color = DarkBrown.copy(alpha = 0.45f)) },
                leadingIcon = { Icon(Icons.Default.Flag, contentDescription = null) },
                isError = tripNameError,
                supportingText = if (tripNameError) {
                    { Text("يرجى إدخال اسم الرحلة") }
                } else null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    textDirection = androidx.compose.ui.text.style.TextDirection.Rtl,
                ),
            )

            // ── Currency selector label ──────────────────────────────────────
            Text(
                text = "اختر العملة",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth(),
            )

            // ── Currency dropdown ────────────────────────────────────────────
            ExposedDropdownMenuBox(
                expanded = currencyDropdownOpen,
                onExpandedChange = { currencyDropdownOpen = !currencyDropdownOpen },
            ) {
                // Read-only anchor that shows the selection but ignores typing, since
                // onValueChange discards input. The custom option shows only its name, while other
                // options join symbol, code and name, such as the US flag, "USD" and the Arabic
                // name. menuAnchor ties the menu's placement to this field.
                OutlinedTextField(
                    value = if (selectedCurrency.isCustom) selectedCurrency.name
                            else "${selectedCurrency.symbol}  ${selectedCurrency.code}  —  ${selectedCurrency.name}",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("العملة *") },
                    leadingIcon = { Icon(Icons.Default.AttachMoney, contentDescription = null) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = currencyDropdownOpen) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().menuAnchor(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        textDirection = androidx.compose.ui.text.style.TextDirection.Rtl,
                    ),
                )
                // Items are built from currencyOptions in list order, so the custom option, last
                // in the list, appears at the bottom.
                ExposedDropdownMenu(
                    expanded = currencyDropdownOpen,
                    onDismissRequest = { currencyDropdownOpen = false },
                ) {
                    // Each click sets the selection, closes the menu and wipes any custom code and
                    // its error, so leaving the custom option and coming back starts from an empty
                    // code.
                    currencyOptions.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // weight(1f) gives the label the row's remaining width, which
                                    // pushes the check icon to the trailing end.
                                    Text(
                                        text = when {
                                            // The custom entry gets a pencil prefix in place of a
                                            // symbol and code.
                                            option.isCustom -> "✏️  ${option.name}"
                                            else -> "${option.symbol}  ${option.code}  —  ${option.name}"
                                        },
                                        modifier = Modifier.weight(1f),
                                    )
                                    // Compares with CurrencyOption's equals; the check mark is
                                    // never drawn for the custom option, even while it is
                                    // selected.
                                    if (option == selectedCurrency && !option.isCustom) {
                                        Icon(Icons.Default.Check, contentDescription = null,
                                            tint = DarkBrown)
                                    }
                                }
                            },
                            onClick = {
                                selectedCurrency = option
                                currencyDropdownOpen = false
                                customCurrencyCode = ""
                                customCodeError = false
                            },
                        )
                    }
                }
            }

            // ── Custom currency code ─────────────────────────────────────────
            if (isCustomSelected) {
                // Input is uppercased before filtering and truncated after, so only English letters
                // count toward the five-character limit: "u.s.d" becomes "USD", and "chf12" becomes
                // "CHF". Any edit clears the error flag, so the error shows only until the user
                // types again after a failed save.
                OutlinedTextField(
                    value = customCurrencyCode,
                    onValueChange = { value ->
                        customCurrencyCode = value.uppercase().filter { it in 'A'..'Z' }.take(5)
                        customCodeError = false
                    },
                    label = { Text("رمز العملة (مثال: CHF، JPY) *") },
                    placeholder = { Text("CHF", color = DarkBrown.copy(alpha = 0.45f)) },
                    leadingIcon = { Icon(Icons.Default.AttachMoney, contentDescription = null) },
                    isError = customCodeError,
                    supportingText = if (customCodeError) {
                        { Text("يرجى إدخال رمز العملة") }
                    } else { { Text("حتى ٥ أحرف إنجليزية") } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        textDirection = androidx.compose.ui.text.style.TextDirection.Ltr,
                    ),
                )
            }

            // Together with the column's 16dp spacing, this leaves 24dp above the Save button.
            // Save checks both fields in one pass, so a blank name and an empty custom code show
            // both errors at once. A name of only spaces fails isNotBlank. Because the custom code
            // is already filtered to letters, its isNotBlank check amounts to non-empty.
            Spacer(modifier = Modifier.height(8.dp))

            // ── Save button ──────────────────────────────────────────────────
            Button(
                onClick = {
                    val nameOk   = tripName.isNotBlank()
                    val codeOk   = !isCustomSelected || customCurrencyCode.isNotBlank()

                    if (!nameOk) tripNameError = true
                    if (isCustomSelected && !codeOk) customCodeError = true
                    if (!nameOk || !codeOk) return@Button

                    val currencyCode = if (isCustomSelected) customCurrencyCode
                                       else selectedCurrency.code

                    viewModel.addTrip(tripName.trim(), currencyCode) { tripId ->
                        // Leave the screen once the trip has been created
                        onNavigateBack()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                // The label stays the same during and after a save; onClick calls addTrip and
                // leaves navigation to its callback.
                Text("حفظ", style = MaterialTheme.typography.titleMedium)
            }

            // The 16dp column gap, this 16dp spacer and the inner 16dp padding after
            // verticalScroll leave 48dp under the button when the form is scrolled to its end.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
