/*
 * Shows a title with the current participant count, taking the size from a State holding the
 * participant list. It reads participants.value during composition, so the title recomposes
 * whenever that State gets a new list. participantsHeader builds the class and invokes it in one
 * call.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garretor.app.data.entity.ParticipantEntity

class ParticipantsCountHeader(
    private val participants: State<List<ParticipantEntity>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // An empty list shows 0; the count is the plain list size, so duplicate entries are each
        // counted.
        Text(
            "المشاركون الحاليون (${participants.value.size})",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
        )
    }
}

/** The count header that participantsListContent puts above the cards. */
@Composable
internal fun LazyItemScope.participantsHeader(participants: State<List<ParticipantEntity>>) =
    ParticipantsCountHeader(participants)(this)
