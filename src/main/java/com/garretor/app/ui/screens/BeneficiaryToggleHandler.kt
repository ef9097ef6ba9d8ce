/*
 * Toggles one participant's id in a shared set of beneficiary ids as a (Boolean) -> Unit callback,
 * adding it when selected and removing it only while more than one id remains.
 */
package com.garretor.app.ui.screens

import androidx.compose.runtime.MutableState
import com.garretor.app.data.entity.ParticipantEntity

/**
 * Handler لتبديل اختيار مشارك في قائمة المستفيدين.
 */
internal class BeneficiaryToggleHandler(
    private val participant : ParticipantEntity,
    private val beneficiaryIds: MutableState<Set<Long>>
) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {
        if (selected) {
            beneficiaryIds.value = beneficiaryIds.value
                .plus(participant.id)
        } else {
            // لا نسمح بإزالة آخر مشارك
            if (beneficiaryIds.value.size > 1) {
                // Removal is skipped when the set holds one id, so deselecting participant 3 from
                // {3} leaves {3}; minus returns a new set, and assigning it lets Compose observe
                // the change.
                beneficiaryIds.value = beneficiaryIds.value
                    .minus(participant.id)
            }
        }
    }
}
