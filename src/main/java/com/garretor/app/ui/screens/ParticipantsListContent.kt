/*
 * Fills a lazy list with the participants section of a trip screen: an input row for adding a
 * name, a header, one card per participant, and a trailing spacer with an optional warning card.
 * Each card looks up its balance by participant id. Tapping delete records the participant, then
 * asks the view model in a coroutine whether deletion is blocked. The dialog then opens in either
 * case, with deleteErrorMessage holding the reason or null.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garretor.app.data.entity.ExpenseEntity
import com.garretor.app.data.entity.ParticipantEntity
import com.garretor.app.viewmodel.ParticipantBalance
import com.garretor.app.viewmodel.TripDetailViewModel

import kotlinx.coroutines.launch

internal fun LazyListScope.participantsListContent(
    newParticipantName: MutableState<String>,
    nameError: MutableState<Boolean>,
    viewModel: TripDetailViewModel,
    tripId: Long,
    participants: State<List<ParticipantEntity>>,
    participantBalances: State<List<ParticipantBalance>>,
    scope: kotlinx.coroutines.CoroutineScope,
    participantToDelete: MutableState<ParticipantEntity?>,
    deleteErrorMessage: MutableState<String?>,
    showDeleteDialog: MutableState<Boolean>,
    expenses: State<List<ExpenseEntity>>
) {
    item { newParticipantInput(newParticipantName, nameError, viewModel, tripId) }
    item { participantsHeader(participants) }
    // Keying by id keeps each card's state tied to its participant when the list changes;
    // duplicate ids would make the lazy list throw.
    items(participants.value, key = { it.id }) { participant ->
        val balance = participantBalances.value.find { it.participantId == participant.id }
        ParticipantCard(
            participant = participant,
            balance = balance,
            canDelete = participants.value.size > 1,
            onDelete = {
                participantToDelete.value = participant
                scope.launch {
                    // A non-null result is the reason the participant cannot be deleted
                    val cannotDelete = viewModel.canDeleteParticipant(participant.id)
                    // Both branches open the dialog; only the message differs.
                    if (cannotDelete != null) {
                        deleteErrorMessage.value = cannotDelete
                        showDeleteDialog.value = true
                    } else {
                        // Clearing here drops a reason left over from an earlier blocked attempt.
                        deleteErrorMessage.value = null
                        showDeleteDialog.value = true
                    }
                }
            }
        )
    }
    item {
        Spacer(Modifier.height(16.dp))
        // The spacer is always emitted, but the warning appears only once the trip has at least
        // one expense.
        if (expenses.value.isNotEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                participantsCardContent()
            }
        }
    }
}

/** Tells why some participants can't be deleted once the trip has expenses. */
@Composable
internal fun ColumnScope.participantsCardContent() {
    Text(
        "لا يمكن حذف مشارك دفع مصروفاً أو يشارك فيه",
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onErrorContainer
    )
}
