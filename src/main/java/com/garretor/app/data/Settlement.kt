package com.garretor.app.data

import java.math.BigDecimal

/**
 * The participant fromParticipantId pays amount to toParticipantId. Amounts produced by the
 * calculator are always above 0.01.
 */
data class Settlement(
    val fromParticipantId: Long,
    val toParticipantId: Long,
    val amount: BigDecimal
)
