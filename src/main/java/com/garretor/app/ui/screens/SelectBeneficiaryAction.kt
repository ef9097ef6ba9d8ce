/*
 * Builds a no-argument click callback whose action is fixed by the isSelected flag captured at
 * construction: it removes the participant unless that would empty the set, and otherwise adds the
 * participant and clears the beneficiaries error.
 */
package com.garretor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.garretor.app.data.entity.ParticipantEntity

/**
 * Handler لاختيار/إلغاء اختيار مشارك في قائمة المستفيدين.
 */
internal class SelectBeneficiaryAction(
    private val isSelected: Boolean,
    private val participant: ParticipantEntity,
    private val beneficiaryIds: MutableState<Set<Long>>,
    private val beneficiariesError: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Uses the flag captured at construction rather than checking beneficiaryIds, so an
        // instance created before the selection changed acts on the old value.
        if (isSelected) {
            // لا نسمح بإزالة آخر مشارك
            if (beneficiaryIds.value.size > 1) {
                beneficiaryIds.value = beneficiaryIds.value
                    .minus(participant.id)
            }
        } else {
            beneficiaryIds.value = beneficiaryIds.value
                .plus(participant.id)
            // Only adding clears the error, and a blocked removal leaves the flag untouched.
            beneficiariesError.value = false
        }
    }
}
