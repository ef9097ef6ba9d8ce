/*
 * A Compose form for recording a trip expense, either new or, when expenseId is given, an existing
 * one to edit. Its form values live in remembered state, filled by three effects: recent expenses
 * for quick-add chips (add mode only), the stored expense (edit mode), and default payer and
 * beneficiaries whenever the collected participants list changes. Each input clears its own error
 * flag, and errors are set only by the save button, which checks all four rules before any save. A
 * valid save calls updateExpense or addExpense on TripDetailViewModel in a coroutine and then
 * calls onNavigateBack.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garretor.app.data.entity.ExpenseEntity
import com.garretor.app.ui.theme.Cairo
import com.garretor.app.ui.theme.CreamSurface
import com.garretor.app.ui.theme.DarkBrown
import com.garretor.app.viewmodel.TripDetailViewModel
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the add or edit form for one trip. A null expenseId means add mode, and that choice is
 * fixed for the call. The default viewModel() returns the instance held by the nearest
 * ViewModelStoreOwner, so the caller may pass one in to share state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddExpenseScreen(
    tripId: Long,
    expenseId: Long? = null,
    onNavigateBack: () -> Unit,
    viewModel: TripDetailViewModel = viewModel()
) {
    // collectAsState with no initial value needs a StateFlow; every new list it emits recomposes
    // the dropdown and checkboxes and restarts the participants effect below.
    val participants by viewModel.participants.collectAsState()
    // Read once per composition and used only to choose which arrow icon points back.
    val layoutDirection = LocalLayoutDirection.current

    var description by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    // Null until a default, a loaded expense, a template or a menu pick sets it; save rejects
    // null.
    var selectedParticipantId by remember { mutableStateOf<Long?>(null) }
    // Epoch milliseconds, starting at the moment of first composition, and shown through the date
    // field and picker below.
    var selectedDate by remember { mutableStateOf(System.currentTimeMillis()) }
    var participantDropdownExpanded by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }

    // A Set, so a participant can be checked at most once; each change assigns a new set, which is
    // what makes Compose recompose.
    var beneficiaryIds by remember { mutableStateOf<Set<Long>>(emptySet()) }

    // Validation error states
    var descriptionError by remember { mutableStateOf(false) }
    var amountError by remember { mutableStateOf(false) }
    // Error flags are set only by the save button and cleared by the matching input, so a message
    // stays until the user touches that field.
    var participantError by remember { mutableStateOf(false) }
    var beneficiariesError by remember { mutableStateOf(false) }
    // Set by the first valid tap on save, so a quick second tap saves nothing more.
    var isSaving by remember { mutableStateOf(false) }

    // Holds the category key, not its label; null means no category was chosen and is saved as
    // null.
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    var categoryDropdownExpanded by remember { mutableStateOf(false) }

    // Decides title, button text, quick-add visibility, default beneficiaries and which view model
    // call saves.
    val isEditMode = expenseId != null
    val screenTitle = if (isEditMode) "تعديل مصروف" else "إضافة مصروف"

    // Quick Add: recent expense templates
    var recentExpenses by remember { mutableStateOf<List<ExpenseEntity>>(emptyList()) }

    // Keyed on tripId, so it runs once per trip rather than on every recomposition; edit mode
    // never loads templates.
    LaunchedEffect(tripId) {
        if (!isEditMode) {
            // The returned list replaces the templates at once; an empty result hides the
            // quick-add card.
            recentExpenses = viewModel.getRecentExpenses(tripId)
        }
    }

    // Keyed on expenseId; loadTrip runs in both modes, and only then is the expense looked up. If
    // the lookup returns null the effect stops and the form keeps its empty defaults.
    LaunchedEffect(expenseId) {
        viewModel.loadTrip(tripId)
        if (expenseId != null) {
            val expense = viewModel.getExpenseById(expenseId) ?: return@LaunchedEffect
            description = expense.description
            // Whole amounts drop the decimal part: 25.0 gives "25", 12.5 gives "12.5". A value too
            // big for Long, such as 1e20, saturates in toLong, so the comparison fails and the
            // text is "1.0E20".
            amountText = if (expense.amount == expense.amount.toLong().toDouble()) {
                expense.amount.toLong().toString()
            } else {
                expense.amount.toString()
            }
            // These assignments are unconditional, so if participants arrived first and a default
            // payer was chosen, the stored payer replaces it.
            selectedParticipantId = expense.paidByParticipantId
            selectedDate = expense.date
            selectedCategory = expense.category
            // Load existing beneficiaries
            val existing = viewModel.getParticipantIdsForExpense(expenseId)
            // An empty result leaves the set as it was, which in edit mode is empty, since the
            // default-all rule below skips edit mode; save then asks the user to pick.
            if (existing.isNotEmpty()) {
                beneficiaryIds = existing.toSet()
            }
        }
    }

    // Set default selections once participants are loaded
    LaunchedEffect(participants) {
        // Fills the payer only when none is set, so a loaded or chosen payer survives a new
        // participants list. With participants A and B and nothing chosen, A becomes payer.
        if (participants.isNotEmpty() && selectedParticipantId == null) {
            selectedParticipantId = participants.first().id
        }
        // Default when adding: select all participants
        if (!isEditMode && beneficiaryIds.isEmpty() && participants.isNotEmpty()) {
            // Runs each time a new list arrives while the set is empty, so if the user has
            // unchecked every box, the next list checks all of them again.
            beneficiaryIds = participants.map { it.id }.toSet()
        }
    }

    // Tied to this composition, so coroutines launched from it are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // The dialog exists only while the flag is true; closing it discards its state.
    if (showDatePicker) {
        // Created inside the branch, so each opening starts from the current selectedDate rather
        // than the last picker value.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = selectedDate)
        // Confirm copies the picked millis only when one is selected; dismiss and tapping outside
        // both close without changing selectedDate.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { selectedDate = it }
                    showDatePicker = false
                }) {
                    Text("تأكيد", fontFamily = Cairo)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    Text("إلغاء", fontFamily = Cairo)
                }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }

    // The Scaffold's padding is applied before the scroll so the content stays clear of the top
    // bar, then 16dp more pads the scrolling content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        screenTitle,
                        fontFamily = Cairo,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // Back arrow points toward the start edge of the current layout direction
                        Icon(
                            imageVector = if (layoutDirection == LayoutDirection.Rtl) {
                                Icons.Filled.ArrowForward
                            } else {
                                Icons.Filled.ArrowBack
                            },
                            contentDescription = null
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    navigationIconContentColor = DarkBrown,
                    titleContentColor = DarkBrown
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Quick Add templates
            if (!isEditMode && recentExpenses.isNotEmpty()) {
                // Shown only in add mode with at least one template; in edit mode the list stays
                // empty anyway.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = CreamSurface),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text("إضافة سريعة", fontWeight = FontWeight.Bold, fontFamily = Cairo, fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))
                        // Chips scroll sideways, so many templates do not wrap or squeeze the row.
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // distinctBy keeps the first expense for each description in list
                            // order, so two "Taxi" entries of 10 and 15 give one chip, from
                            // whichever came first. The chip label prints the raw Double, so 25.0
                            // shows as "25.0" even though the field gets "25".
                            recentExpenses.distinctBy { it.description }.forEach { template ->
                                SuggestionChip(
                                    onClick = {
                                        // Fill the form from a previous expense
                                        description = template.description
                                        amountText = if (template.amount == template.amount.toLong().toDouble()) {
                                            // Same whole-number formatting as the edit load above.
                                            template.amount.toLong().toString()
                                        } else {
                                            template.amount.toString()
                                        }
                                        selectedParticipantId = template.paidByParticipantId
                                        selectedCategory = template.category
                                        scope.launch {
                                            // Text fields fill at once, but beneficiaries arrive
                                            // after this call returns; an empty result keeps the
                                            // current set. The date is not copied from the
                                            // template and stays as selected.
                                            val ids = viewModel.getParticipantIdsForExpense(template.id)
                                            if (ids.isNotEmpty()) {
                                                beneficiaryIds = ids.toSet()
                                            }
                                        }
                                    },
                                    label = {
                                        Text(
                                            "${template.description} (${template.amount})",
                                            fontFamily = Cairo,
                                            fontSize = 11.sp
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // Description & Amount Card
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = CreamSurface),
                shape = RoundedCornerShape(12.dp)
            ) {
                // Holds description, amount and category; only the first two are checked on save.
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        "تفاصيل المصروف",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        fontFamily = Cairo,
                        fontSize = 16.sp
                    )

                    // Typing clears the error at once, even if the new text is still blank; the
                    // text is checked again only on save.
                    OutlinedTextField(
                        value = description,
                        onValueChange = {
                            description = it
                            descriptionError = false
                        },
                        label = { Text("الوصف", fontFamily = Cairo) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true,
                        isError = descriptionError,
                        supportingText = if (descriptionError) {
                            { Text("يرجى إدخال وصف المصروف", fontFamily = Cairo) }
                        } else null
                    )

                    // The number keyboard is only a hint, so pasted or typed text of any kind can
                    // still arrive here; save decides validity.
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = {
                            amountText = it
                            amountError = false
                        },
                        label = { Text("المبلغ (د.أ)", fontFamily = Cairo) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        isError = amountError,
                        supportingText = if (amountError) {
                            { Text("يرجى إدخال مبلغ صحيح أكبر من صفر", fontFamily = Cairo) }
                        } else null
                    )

                    // Category dropdown
                    ExposedDropdownMenuBox(
                        expanded = categoryDropdownExpanded,
                        onExpandedChange = { categoryDropdownExpanded = it }
                    ) {
                        // Read-only; the shown text comes from ExpenseCategories.categoryFor for
                        // the current key, null included. menuAnchor ties the menu's position and
                        // toggle to this field.
                        OutlinedTextField(
                            value = ExpenseCategories.categoryFor(selectedCategory),
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("الفئة", fontFamily = Cairo) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryDropdownExpanded) },
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            shape = RoundedCornerShape(10.dp)
                        )
                        ExposedDropdownMenu(
                            expanded = categoryDropdownExpanded,
                            onDismissRequest = { categoryDropdownExpanded = false }
                        ) {
                            // Picking an item stores its key; no item sets the category back to
                            // null.
                            ExpenseCategories.ALL.forEach { cat ->
                                DropdownMenuItem(
                                    text = { Text(cat.label, fontFamily = Cairo) },
                                    onClick = {
                                        selectedCategory = cat.key
                                        categoryDropdownExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // Payer and beneficiaries
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = CreamSurface),
                shape = RoundedCornerShape(12.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Payer dropdown
                    ExposedDropdownMenuBox(
                        expanded = participantDropdownExpanded,
                        onExpandedChange = { participantDropdownExpanded = it }
                    ) {
                        // Shows the payer's name, or empty text when the id is null or not in the
                        // current list, for example a loaded payer no longer listed.
                        OutlinedTextField(
                            value = participants.find { it.id == selectedParticipantId }?.name ?: "",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("الدافع", fontFamily = Cairo) },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = participantDropdownExpanded) },
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            shape = RoundedCornerShape(10.dp),
                            isError = participantError,
                            supportingText = if (participantError) {
                                { Text("يرجى اختيار الدافع", fontFamily = Cairo) }
                            } else null
                        )
                        ExposedDropdownMenu(
                            expanded = participantDropdownExpanded,
                            onDismissRequest = { participantDropdownExpanded = false }
                        ) {
                            // A pick also clears the payer error, since a payer is now set.
                            participants.forEach { p ->
                                DropdownMenuItem(
                                    text = { Text(p.name, fontFamily = Cairo) },
                                    onClick = {
                                        selectedParticipantId = p.id
                                        participantDropdownExpanded = false
                                        participantError = false
                                    }
                                )
                            }
                        }
                    }

                    Text(
                        "المشاركون في هذا المصروف",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        fontFamily = Cairo,
                        fontSize = 16.sp
                    )
                    Text(
                        "اختر الأشخاص الذين ينطبق عليهم هذا المصروف.",
                        fontFamily = Cairo,
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                    // Shown above the list because checkbox rows carry no error state of their
                    // own.
                    if (beneficiariesError) {
                        Text(
                            "يرجى اختيار مشارك واحد على الأقل",
                            color = MaterialTheme.colorScheme.error,
                            fontFamily = Cairo,
                            fontSize = 12.sp
                        )
                    }
                    // Each row's checked state is read from set membership on every recomposition,
                    // so changes to the set, such as from a template, show at once.
                    participants.forEach { p ->
                        val isChecked = p.id in beneficiaryIds
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = isChecked,
                                onCheckedChange = { checked ->
                                    beneficiaryIds = if (checked) {
                                        // Adding an id already in the set or removing one that is
                                        // absent leaves the set unchanged.
                                        beneficiaryIds + p.id
                                    } else {
                                        beneficiaryIds - p.id
                                    }
                                    beneficiariesError = false
                                },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = MaterialTheme.colorScheme.primary
                                )
                            )
                            Text(p.name, fontFamily = Cairo, fontSize = 15.sp)
                        }
                    }
                }
            }

            // Date Picker
            OutlinedTextField(
                value = SimpleDateFormat("dd/MM/yyyy", Locale("ar")).format(Date(selectedDate)),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = false,
                readOnly = true,
                shape = RoundedCornerShape(10.dp),
                label = { Text("التاريخ", fontFamily = Cairo) },
                leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
                trailingIcon = {
                    IconButton(onClick = { showDatePicker = true }) {
                        // The date field itself is disabled and read-only, and this icon button
                        // opens the picker. The shown text formats selectedDate as day/month/year
                        // with an Arabic locale in the device's time zone.
                        Icon(Icons.Filled.Edit, contentDescription = null)
                    }
                }
            )

            // Save Button
            Button(
                onClick = {
                    var hasError = false

                    // Validate description
                    if (description.isBlank()) {
                        // isBlank also rejects text made only of spaces. The checks do not stop at
                        // the first failure, so every invalid field shows its error from one tap.
                        descriptionError = true
                        hasError = true
                    }

                    // Validate amount
                    val amount = amountText.toDoubleOrNull()
                    if (amount == null || amount <= 0) {
                        // "abc" parses to null and fails, "0" and "-5" fail as not above zero,
                        // "12.5" passes, and "1e3" parses to 1000.0 and passes.
                        amountError = true
                        hasError = true
                    }

                    // Validate payer selected
                    if (selectedParticipantId == null) {
                        // Null here means participants had not loaded, the list was empty, or
                        // nothing was picked.
                        participantError = true
                        hasError = true
                    }

                    // Validate at least one beneficiary
                    if (beneficiaryIds.isEmpty()) {
                        // An empty set fails, including an edit whose stored beneficiaries were
                        // empty and which the user left unchecked.
                        beneficiariesError = true
                        hasError = true
                    }

                    if (!hasError && !isSaving) {
                        // Nothing on this screen sets the flag back to false, so after the first
                        // valid tap later taps pass validation but start no save.
                        isSaving = true
                        // Launched from the composition scope, so the save call and the navigation
                        // that follows run in this one coroutine.
                        scope.launch {
                            if (isEditMode) {
                                // The checks above ensure amount and selectedParticipantId are
                                // non-null here, and edit mode ensures expenseId is. The entity
                                // keeps the original id so the stored row is the one updated, and
                                // the beneficiary set is passed as a list.
                                viewModel.updateExpense(ExpenseEntity(
                                    id = expenseId!!,
                                    tripId = tripId,
                                    description = description,
                                    amount = amount!!,
                                    paidByParticipantId = selectedParticipantId!!,
                                    date = selectedDate,
                                    category = selectedCategory
                                ), beneficiaryIds = beneficiaryIds.toList())
                            } else {
                                // Add mode passes the fields without an id.
                                viewModel.addExpense(
                                    tripId = tripId,
                                    description = description,
                                    amount = amount!!,
                                    paidByParticipantId = selectedParticipantId!!,
                                    date = selectedDate,
                                    category = selectedCategory,
                                    beneficiaryIds = beneficiaryIds.toList()
                                )
                            }
                            // Navigation happens inside the coroutine, right after the save call
                            // returns. The save itself runs on in the view model, which does not
                            // let leaving this screen cancel it.
                            onNavigateBack()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                // The label follows the same mode switch as the title.
                Text(
                    if (isEditMode) "حفظ التعديلات" else "حفظ المصروف",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Cairo,
                    color = Color.White
                )
            }

            // Adds space below the button at the end of the scrolling column.
            Spacer(Modifier.height(16.dp))
        }
    }
}
