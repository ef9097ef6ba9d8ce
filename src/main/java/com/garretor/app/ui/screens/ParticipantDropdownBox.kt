/*
 * Renders a read-only text field that shows the selected participant's name and anchors an exposed
 * dropdown menu whose items come from ParticipantDropdownContent. All four states are passed
 * straight through to the items, which write the selection, clear the error and collapse the menu.
 * This function itself only reads them, except that dismissing the menu sets the expanded flag to
 * false.
 */
package com.garretor.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garretor.app.data.entity.ParticipantEntity

/**
 * OutlinedTextField + ExposedDropdownMenu لاختيار المشارك.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ParticipantDropdownBox(
    participants: State<List<ParticipantEntity>>,
    selectedParticipantId: MutableState<Long?>,
    participantError: MutableState<Boolean>,
    participantDropdownExpanded: MutableState<Boolean>
) {
    // Resolves the name by matching the id on each recomposition, so a null id, or an id no longer
    // in the list, shows the prompt text.
    val selectedName = participants.value
        .firstOrNull { it.id == selectedParticipantId.value }?.name ?: "اختر مشاركاً"
    // Stays null unless the error flag is set, so the field shows a helper line only while the
    // error is raised.
    val supportingText: (@Composable () -> Unit)? = if (participantError.value) {
        { Text(text = "يرجى اختيار مشارك") }
    } else {
        null
    }
    // With an empty onValueChange and readOnly set, the shown text changes only through
    // selectedParticipantId, and menuAnchor marks this field as the menu's anchor.
    OutlinedTextField(
        value = selectedName,
        onValueChange = {},
        readOnly = true,
        label = { Text(text = "المشارك") },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null
            )
        },
        modifier = Modifier.fillMaxWidth().menuAnchor(),
        isError = participantError.value,
        supportingText = supportingText,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = participantDropdownExpanded.value) },
        shape = RoundedCornerShape(10.dp)
    )
    // Dismissal only collapses the menu and leaves the selection and the error flag unchanged.
    ExposedDropdownMenu(
        expanded = participantDropdownExpanded.value,
        onDismissRequest = {
            participantDropdownExpanded.value = false
        },
        content = {
            ParticipantDropdownContent(
                participants = participants,
                selectedParticipantId = selectedParticipantId,
                participantError = participantError,
                participantDropdownExpanded = participantDropdownExpanded
            )
        }
    )
}
