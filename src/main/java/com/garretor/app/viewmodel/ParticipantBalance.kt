/*
 * Holds one participant's id, name and BigDecimal balance as an immutable value with data-class
 * equality.
 */
package com.garretor.app.viewmodel

import java.math.BigDecimal

data class ParticipantBalance(
    val participantId: Long,
    val name: String,
    val balance: BigDecimal
)
