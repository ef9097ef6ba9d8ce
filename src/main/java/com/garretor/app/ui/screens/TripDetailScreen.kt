/*
 * Composable trip page. It collects the view model's trip, expenses, participants and beneficiary
 * map as state, and starts their loading once per trip id. It then draws a summary card and a lazy
 * list of expense rows. Each row's payer and beneficiary names come from view model lookups over
 * the loaded lists, and errors go to a snackbar that clears them after showing. Navigation is left
 * to the caller's callbacks; deleting an expense is the only action this page carries out itself.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garretor.app.ui.theme.CreamSurface
import com.garretor.app.viewmodel.TripDetailViewModel

/** A trip's page: its summary and expenses, and the ways to its other screens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripDetailScreen(
    tripId: Long,
    onNavigateBack: () -> Unit,
    onAddExpense: () -> Unit,
    onEditExpense: (Long) -> Unit,
    onParticipants: () -> Unit,
    onSettlement: () -> Unit,
    viewModel: TripDetailViewModel = viewModel()
) {
    // Kept as State objects, without by, because TripDetailSummary receives the State itself for
    // trip and expenses.
    val trip = viewModel.currentTrip.collectAsState()
    val expenses = viewModel.expenses.collectAsState()
    val participants by viewModel.participants.collectAsState()
    // In this file, used only as a remember key below, so rows work out their names again when the
    // links change.
    val beneficiaries by viewModel.expenseParticipantsMap.collectAsState()
    val error by viewModel.error.collectAsState()
    // Remembered so the same host survives recomposition; both the Scaffold and ErrorSnackbar use
    // it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on tripId, the loads run again only when the trip changes, not on each recomposition.
    LaunchedEffect(tripId) {
        viewModel.loadTrip(tripId)
        viewModel.loadExpenses(tripId)
        viewModel.loadExpenseParticipantsContinuous(tripId)
    }
    // Shows any error raised by the loads or deletes, including a failed expense delete.
    ErrorSnackbar(error, snackbarHostState, viewModel::clearError)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(trip.value?.name ?: "", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // ExpensesTest finds these buttons by content description, so changing
                        // these strings breaks the tests.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع")
                    }
                },
                actions = {
                    IconButton(onClick = onParticipants) {
                        Icon(Icons.Default.Group, contentDescription = "المشاركون")
                    }
                    IconButton(onClick = onSettlement) {
                        Icon(Icons.Default.SwapHoriz, contentDescription = "التصفية")
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onAddExpense,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text("إضافة مصروف") }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                // The total is summed from the loaded list, so it follows the same Flow as the
                // rows. Expenses of 90.0 and 10.0 give 100.0, and an empty trip sums to 0.0.
                TripDetailSummary(
                    total = expenses.value.sumOf { it.amount },
                    trip = trip,
                    expenses = expenses,
                    participantsCount = participants.size
                )
            }
            // The 88dp bottom padding leaves room under the last row, where the floating add
            // button sits.
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by expense id keeps each row's remembered names with its expense when the
                // list reorders or loses an item.
                items(expenses.value, key = { it.id }) { expense ->
                    // Keyed on the lists the names come from, so a row follows their changes.
                    val payer = remember(expense, participants) { viewModel.getParticipantName(expense.paidByParticipantId) }
                    val sharedBy = remember(expense, participants, beneficiaries) { viewModel.getBeneficiaryNames(expense.id) }
                    // Tapping the card and tapping the edit icon both call onEditExpense with this
                    // expense's id.
                    Card(
                        onClick = { onEditExpense(expense.id) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = CreamSurface)
                    ) {
                        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the text column the width left over, so the amount
                            // and the icons keep their own size.
                            Column(Modifier.weight(1f)) {
                                Text(expense.description, style = MaterialTheme.typography.titleSmall)
                                Text("دفع: $payer", style = MaterialTheme.typography.bodySmall)
                                Text("المستفيدون: $sharedBy", style = MaterialTheme.typography.bodySmall)
                            }
                            // Shows the amount to two decimals and then the trip's currency code,
                            // not its symbol, so 15.0 in SAR shows as 15.00 SAR. Until the trip
                            // loads, the code is empty.
                            Text(
                                "${"%.2f".format(expense.amount)} ${trip.value?.currency ?: ""}",
                                style = MaterialTheme.typography.titleSmall
                            )
                            IconButton(onClick = { onEditExpense(expense.id) }) {
                                // ExpensesTest also finds the edit and delete buttons by these
                                // descriptions.
                                Icon(Icons.Default.Edit, contentDescription = "تعديل")
                            }
                            // Deletes at once through the view model. A failure comes back as the
                            // view model's error and shows in the snackbar above.
                            IconButton(onClick = { viewModel.deleteExpense(expense) }) {
                                Icon(Icons.Default.Delete, contentDescription = "حذف المصروف", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
        }
    }
}
