/*
 * Renders a card inside a lazy list where the user types a participant name and adds it to a trip
 * through TripDetailViewModel. The name text and the error flag live in MutableState holders
 * passed in by the caller, so the card reads and writes shared state rather than owning it. Typing
 * clears the error. Pressing the button either raises the error or sends the trimmed name and
 * resets both. newParticipantInput builds the private class and invokes it in one step, so callers
 * only use that LazyItemScope extension.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.garretor.app.viewmodel.TripDetailViewModel

/**
 * A new instance is built on every call of newParticipantInput, so it keeps nothing of its own
 * between recompositions; all lasting state is in the passed holders.
 */
private class AddParticipantCardItem(
    private val newParticipantName: MutableState<String>,
    private val nameError: MutableState<Boolean>,
    private val viewModel: TripDetailViewModel,
    private val tripId: Long
) {
    /**
     * The item parameter is never read; taking the scope only ties the call to a lazy list item.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
            )
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(
                    "إضافة مشارك جديد",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Delegating with by makes reads and writes here go straight to the caller's
                    // MutableState, so the values last as long as the caller keeps those holders;
                    // the local names shadow the fields.
                    var newParticipantName by this@AddParticipantCardItem.newParticipantName
                    var nameError by this@AddParticipantCardItem.nameError
                    // Every edit clears the error, so the message under the field disappears as
                    // soon as the user types after a rejected add.
                    OutlinedTextField(
                        value = newParticipantName,
                        onValueChange = {
                            newParticipantName = it
                            nameError = false
                        },
                        modifier = Modifier
                            .weight(1f),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            textDirection = TextDirection.Rtl
                        ),
                        label = { Text("الاسم") },
                        placeholder = { Text("أدخل الاسم...") },
                        leadingIcon = {
                        },
                        supportingText = if (nameError) {
                            { Text("الاسم مطلوب") }
                        } else null,
                        isError = nameError,
                        singleLine = true
                    )

                    Spacer(Modifier.width(8.dp))

                    // Input "  ab  " is sent as "ab", and the field is then emptied so the next
                    // name starts fresh.
                    FilledTonalButton(
                        onClick = {
                            // A blank name is rejected and flagged instead of being added
                            if (newParticipantName.isBlank()) {
                                nameError = true
                                // This leaves only the onClick lambda and keeps the text as typed,
                                // so the user can correct it.
                                return@FilledTonalButton
                            }
                            viewModel.addParticipant(tripId, newParticipantName.trim())
                            newParticipantName = ""
                            nameError = false
                        },
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        Text("إضافة")
                    }
                }
            }
        }
    }
}

/** The new-name input that participantsListContent puts first. */
@Composable
internal fun LazyItemScope.newParticipantInput(
    newParticipantName: MutableState<String>,
    nameError: MutableState<Boolean>,
    viewModel: TripDetailViewModel,
    tripId: Long
) = AddParticipantCardItem(newParticipantName, nameError, viewModel, tripId)(this)
