/*
 * Renders a one-row trip summary with three columns, each a small label over a larger value: the
 * total with the trip's currency, the number of expenses, and the participant count. As an
 * extension on ColumnScope, it can only be called inside a Column. The caller supplies every
 * value, and trip and expenses are read through State, so the row recomposes when either changes.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garretor.app.data.entity.ExpenseEntity
import com.garretor.app.data.entity.TripEntity

@Composable
fun ColumnScope.TripDetailSummary(
    total: Double,
    trip: State<TripEntity?>,
    expenses: State<List<ExpenseEntity>>,
    participantsCount: Int
) {
    // SpaceEvenly spreads the three columns across the full width, and Top aligns them if their
    // heights differ.
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("الإجمالي", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall)
                            // String.format uses the default locale, so 12.5 becomes "12.50" or
                            // "12,50". A null trip leaves the currency empty, which gives "12.50
                            // ".
                            Text(String.format("%.2f", total) + " " + (trip.value?.currency ?: ""), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("المصاريف", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall)
                            // Shows how many expenses there are, not their sum, so an empty list
                            // shows 0.
                            Text(expenses.value.size.toString(), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("المشاركون", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall)
                            Text(participantsCount.toString(), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
                        }
                    }
}
