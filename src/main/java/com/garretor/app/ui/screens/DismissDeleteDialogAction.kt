/*
 * Builds a callback that closes the delete dialog and clears the pending participant, so no stale
 * selection outlives dismissal.
 */
package com.garretor.app.ui.screens

import androidx.compose.runtime.MutableState

import com.garretor.app.data.entity.ParticipantEntity

internal fun DismissDeleteDialogAction(
    showDeleteDialog: MutableState<Boolean>,
    participantToDelete: MutableState<ParticipantEntity?>
): () -> Unit = { showDeleteDialog.value = false; participantToDelete.value = null }
