/*
 * Supplies the body of a lazy list of trips: a bold title, then one swipeable row per trip, then a
 * bottom spacer. The class is itself a function on LazyListScope, so it can be passed wherever
 * list content is expected, and each invoke adds these items in that order. Each row keeps its own
 * swipe state. A swipe from end to start asks the view model to delete the trip and shows a
 * snackbar through the shared scope and host. A tap on a row navigates with the trip's id.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garretor.app.viewmodel.TripWithTotal
import com.garretor.app.viewmodel.TripsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the data and callbacks so that invoke needs only the scope. The same coroutine scope and
 * snackbar host are shared by every row and by TripSwipeContent.
 */
internal class TripsLazyListContent(
    private val trips: List<TripWithTotal>,
    private val viewModel: TripsViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val onNavigateToTrip: (Long) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item {
            Text(
                "رحلاتي",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        // Rows are keyed by trip id, so a row's remembered swipe state follows its trip when the
        // list reorders or shrinks. Compose requires these keys to be unique, so two trips with
        // the same id would fail.
        lazyListScope.items(
            items = trips,
            key = { it.trip.id },
        ) { tripWithTotal ->
            lateinit var dismissState: SwipeToDismissBoxState
            // Declared as lateinit before assignment because the confirm lambda calls reset on
            // this same state, which exists only once rememberSwipeToDismissBoxState has returned.
            dismissState =
                rememberSwipeToDismissBoxState(
                    confirmValueChange = { value ->
                        // Only a swipe from end to start deletes the trip
                        if (value == SwipeToDismissBoxValue.EndToStart) {
                            val trip = tripWithTotal.trip
                            // The lambda passed here is handed to the view model. It shows the
                            // deleted message for this trip through the shared host.
                            viewModel.requestDeleteTrip(
                                trip,
                                {
                                    showTripDeleted(
                                        scope = scope,
                                        snackbarHostState = snackbarHostState,
                                        trip = trip,
                                    )
                                },
                            )
                            // The snackbar runs in its own coroutine, because the confirm callback
                            // must return a result at once. When tripDeleteSnackbar returns true,
                            // reset moves the row back to settled.
                            scope.launch {
                                if (tripDeleteSnackbar(
                                    snackbarHostState,
                                    tripWithTotal,
                                    viewModel,
                                )) dismissState.reset()
                            }
                            // Returning true lets the row settle as dismissed, until an undo
                            // brings it back. Settled is accepted too, so the state records that
                            // return and restores it when the list is composed again.
                            true
                        } else {
                            // Any other target, StartToEnd included, is refused, so the row snaps
                            // back instead of staying there.
                            value == SwipeToDismissBoxValue.Settled
                        }
                    },
                )

            // Only end-to-start dismissal is enabled below, which matches the delete icon being
            // aligned to the end of the background.
            SwipeToDismissBox(
                state = dismissState,
                backgroundContent = {
                    // Behind a row being swiped away.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.error, RoundedCornerShape(12.dp))
                            .padding(horizontal = 24.dp),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // The null description marks the icon as decorative, so accessibility
                        // services skip it.
                        Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.onError)
                    }
                },
                enableDismissFromStartToEnd = false,
                content = {
                    TripSwipeContent(
                        tripWithTotal = tripWithTotal,
                        onClick = { onNavigateToTrip(tripWithTotal.trip.id) },
                        viewModel = viewModel,
                        scope = scope,
                        snackbarHostState = snackbarHostState,
                    )
                },
            )
        }
        // Room for the add button below the last row.
        lazyListScope.item { Spacer(Modifier.height(80.dp)) }
    }
}
