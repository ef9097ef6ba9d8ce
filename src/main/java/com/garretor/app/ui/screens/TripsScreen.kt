/*
 * Holds the app's navigation graph and its start screen. TripsListScreen builds a NavHost in which
 * each destination reads Long ids from its route arguments and passes them, with a shared back
 * callback, to its screen. TripsScreen lists trips with their totals from TripsViewModel and hands
 * the view model, a coroutine scope and the snackbar host to TripsLazyListContent. ErrorSnackbar
 * is the shared way screens show a view model error. The trip card and the two delete helpers take
 * the same view model, scope and host: tripDeleteSnackbar offers an undo, and showTripDeleted
 * withdraws that offer once the delete has happened.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garretor.app.R
import com.garretor.app.data.entity.TripEntity
import com.garretor.app.ui.theme.CreamSurface
import com.garretor.app.viewmodel.TripWithTotal
import com.garretor.app.viewmodel.TripsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's first screen. It owns navigation: every route of [Routes] is a destination here, and
 * each destination gets its own view model.
 */
@Composable
fun TripsListScreen() {
    // Remembered so the back stack survives recomposition.
    val navController = rememberNavController()
    // Shared by every child screen; it returns to whichever destination opened the current one.
    // The Boolean result of popBackStack is discarded.
    val back: () -> Unit = { navController.popBackStack() }
    // Built once and reused by every route that carries a trip id. LongType makes getLong below
    // read the parsed number.
    val tripArgument = navArgument("tripId") { type = NavType.LongType }
    NavHost(navController = navController, startDestination = Routes.TRIPS) {
        composable(Routes.TRIPS) {
            TripsScreen(
                onAddTrip = { navController.navigate(Routes.ADD_TRIP) },
                onOpenTrip = { navController.navigate(Routes.tripDetail(it)) },
                onAbout = { navController.navigate(Routes.ABOUT) }
            )
        }
        composable(Routes.ADD_TRIP) { AddTripScreen(onNavigateBack = back) }
        // The non-null assertion relies on the argument list declared here. The tripId read below
        // is captured by all four navigation callbacks.
        composable(Routes.TRIP_DETAIL, arguments = listOf(tripArgument)) { entry ->
            val tripId = entry.arguments!!.getLong("tripId")
            TripDetailScreen(
                tripId = tripId,
                onNavigateBack = back,
                onAddExpense = { navController.navigate(Routes.addExpense(tripId)) },
                onEditExpense = { navController.navigate(Routes.editExpense(tripId, it)) },
                onParticipants = { navController.navigate(Routes.participants(tripId)) },
                onSettlement = { navController.navigate(Routes.settlement(tripId)) }
            )
        }
        // Adding an expense passes only the trip id.
        composable(Routes.ADD_EXPENSE, arguments = listOf(tripArgument)) { entry ->
            AddExpenseScreen(tripId = entry.arguments!!.getLong("tripId"), onNavigateBack = back)
        }
        // Editing uses the same AddExpenseScreen and differs only by the expenseId it passes. Both
        // ids come from the route.
        composable(
            Routes.EDIT_EXPENSE,
            arguments = listOf(tripArgument, navArgument("expenseId") { type = NavType.LongType })
        ) { entry ->
            AddExpenseScreen(
                tripId = entry.arguments!!.getLong("tripId"),
                expenseId = entry.arguments!!.getLong("expenseId"),
                onNavigateBack = back
            )
        }
        composable(Routes.PARTICIPANTS, arguments = listOf(tripArgument)) { entry ->
            ParticipantsScreen(tripId = entry.arguments!!.getLong("tripId"), onNavigateBack = back)
        }
        composable(Routes.SETTLEMENT, arguments = listOf(tripArgument)) { entry ->
            SettlementScreen(tripId = entry.arguments!!.getLong("tripId"), onNavigateBack = back)
        }
        composable(Routes.ABOUT) { AboutScreen(onNavigateBack = back) }
    }
}

/**
 * Private: reached only as the TRIPS destination, which supplies the three navigation callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TripsScreen(
    onAddTrip: () -> Unit,
    onOpenTrip: (Long) -> Unit,
    onAbout: () -> Unit,
    viewModel: TripsViewModel = viewModel()
) {
    // Each element pairs a trip with the total of its expenses, which the cards show.
    val trips by viewModel.tripsWithTotals.collectAsState()
    val error by viewModel.error.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // A scope tied to this composition, handed to the list content, so snackbar work started from
    // a row is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    ErrorSnackbar(error, snackbarHostState, viewModel::clearError)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onAbout) {
                        Icon(Icons.Default.Info, contentDescription = "حول التطبيق")
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = onAddTrip,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text("رحلة جديدة") }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = TripsLazyListContent(trips, viewModel, scope, snackbarHostState, onOpenTrip)
        )
    }
}

/** Shows a view model's error once, then clears it. */
@Composable
internal fun ErrorSnackbar(error: String?, snackbarHostState: SnackbarHostState, clearError: () -> Unit) {
    // Keyed on the message. A new error restarts the effect and cancels a snackbar still waiting.
    // clearError runs only after showSnackbar returns, once the snackbar is dismissed or times
    // out. If the screen leaves first, the error stays set and shows again on return.
    LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(it)
            clearError()
        }
    }
}

/** One trip: its name, currency and the total of its expenses. Tapping it opens the trip. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripSwipeContent(
    tripWithTotal: TripWithTotal,
    onClick: () -> Unit,
    viewModel: TripsViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
) {
    // Shows only the trip's name, its currency code and the total.
    val trip = tripWithTotal.trip
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CreamSurface)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(trip.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(trip.currency, style = MaterialTheme.typography.bodySmall)
            // The total is shown to two decimals and then the code, so 30.5 shows as 30.50 SAR.
            // ExpensesTest waits for exactly this text.
            Text(
                "الإجمالي: ${"%.2f".format(tripWithTotal.totalAmount)} ${trip.currency}",
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Offers to undo a pending delete until it runs; undo cancels it. Returns whether it was undone.
 * A swipe asks twice, so an offer already up for the same trip is not shown again.
 */
internal suspend fun tripDeleteSnackbar(
    snackbarHostState: SnackbarHostState,
    tripWithTotal: TripWithTotal,
    viewModel: TripsViewModel,
): Boolean {
    // The message also serves as the identity that the next line checks.
    val message = "سيتم حذف «${tripWithTotal.trip.name}»"
    // Returning false leaves the first call in charge of the offer and its result.
    if (snackbarHostState.currentSnackbarData?.visuals?.message == message) return false
    // Suspends until the snackbar leaves. The result is ActionPerformed when undo is tapped, and
    // Dismissed on timeout or dismissal, including the dismiss() in showTripDeleted.
    val result = snackbarHostState.showSnackbar(
        message = message,
        actionLabel = "تراجع",
        duration = SnackbarDuration.Long
    )
    val undone = result == SnackbarResult.ActionPerformed
    // Undo reaches the view model only through cancelDelete. On timeout nothing is called here,
    // and the pending delete is left alone.
    if (undone) viewModel.cancelDelete()
    return undone
}

/** Runs once the delete has really happened: the undo offer is withdrawn. */
internal fun showTripDeleted(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    trip: TripEntity,
) {
    // Dismissing the open undo offer resumes its tripDeleteSnackbar call with Dismissed, so that
    // call returns false instead of cancelling a delete that is already done.
    snackbarHostState.currentSnackbarData?.dismiss()
    // Launched, not awaited, because this function is not suspend; the message waits in the given
    // scope.
    scope.launch { snackbarHostState.showSnackbar("تم حذف «${trip.name}»") }
}
