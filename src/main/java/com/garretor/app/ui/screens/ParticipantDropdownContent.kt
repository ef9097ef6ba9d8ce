/*
 * Emits one menu item per participant in list order, and clicking an item stores its id as the
 * selection, clears the participant error and closes the menu.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garretor.app.data.entity.ParticipantEntity

/**
 * الخيارات داخل الـ ExposedDropdownMenu لقائمة "المشارك".
 */
@Composable
internal fun ColumnScope.ParticipantDropdownContent(
    participants: State<List<ParticipantEntity>>,
    selectedParticipantId: MutableState<Long?>,
    participantError: MutableState<Boolean>,
    participantDropdownExpanded: MutableState<Boolean>
) {
    // Reads the current list value, so an empty list gives an empty menu, and two entries with the
    // same id each get their own item.
    participants.value.forEach { p ->
        DropdownMenuItem(
            text = { Text(text = p.name) },
            onClick = {
                selectedParticipantId.value = p.id
                participantError.value = false
                participantDropdownExpanded.value = false
            }
        )
    }
}
